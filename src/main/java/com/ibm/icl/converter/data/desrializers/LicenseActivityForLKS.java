/*
 * Builds a map of LKSLicenseActivity from a JSON object, one entry per top-level key, stored under
 * that same key. Called without a target map, it fills a new TreeMap, so entries are ordered by
 * key string. Given a map, it adds to it and returns it.
 */
package com.ibm.icl.converter.data.desrializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.icl.converter.activity.LKSLicenseActivity;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class LicenseActivityForLKS extends JsonDeserializer<Map<String, LKSLicenseActivity>> {
	@Override
	public Map<String, LKSLicenseActivity> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		return deserialize(p, ctxt, new TreeMap<String, LKSLicenseActivity>());
	}

	@Override
	public Map<String, LKSLicenseActivity> deserialize(JsonParser jp, DeserializationContext ctxt, Map<String, LKSLicenseActivity> intoValue) throws IOException, JsonProcessingException {
	    // The full value is read as a tree first. If it is not an object, fields() is empty and no
	    // entries are added.
	    JsonNode node = jp.readValueAsTree();
	    Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
	    
	    while (fields.hasNext()) {
	    	Map.Entry<String, JsonNode> jsonField = fields.next();
	    	
	    	// A null key breaks out of the loop, so any later entries are not read.
	    	if (null == jsonField.getKey()) {
	    		break;
	    	}
	    	
	    	LKSLicenseActivity lksActivity = null;
	    	// Reads thirteen subfields, with "display" in seventh place, and then passes the key.
	    	// A missing subfield makes get return null and the chained call throw
	    	// NullPointerException. asInt turns a numeric string such as "2" into 2 and
	    	// unparseable text into 0.
	    	lksActivity = new LKSLicenseActivity(jsonField.getValue().get("feature").asText(),
	    			                                     jsonField.getValue().get("productName").asText(),
	    			                                     jsonField.getValue().get("jtsroleName").asText(),
                                                         jsonField.getValue().get("licenseType").asText(),
                                                         jsonField.getValue().get("username").asText(),
                                                         jsonField.getValue().get("hostname").asText(),
                                                         jsonField.getValue().get("display").asText(),
                                                         jsonField.getValue().get("type").asText(),
                                                         jsonField.getValue().get("startTime").asText(),
                                                         jsonField.getValue().get("endTime").asText(),
                                                         jsonField.getValue().get("checkoutCount").asInt(),
                                                         jsonField.getValue().get("licenseCount").asInt(),
                                                         jsonField.getValue().get("lingerPeriod").asInt(),
                                                         jsonField.getKey() );
	    	// Duplicate keys overwrite, so the last activity stored under a key is the one kept.
	    	intoValue.put(jsonField.getKey(), lksActivity);
	    }
	    
	    return intoValue;
	}
}
