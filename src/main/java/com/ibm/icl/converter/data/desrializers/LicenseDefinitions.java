/*
 * Reads a JSON object of license definitions into a map from each top-level key to a License built
 * from that entry's capitalized subfields. Without a target map, a new TreeMap is filled, which
 * gives key order. The three-argument form adds entries into the caller's map and returns it.
 */
package com.ibm.icl.converter.data.desrializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.icl.lks.licenses.License;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class LicenseDefinitions extends JsonDeserializer<Map<String, License>> {
	@Override
	public Map<String, License> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		return deserialize(p, ctxt, new TreeMap<String, License>());
	}

	@Override
	public Map<String, License> deserialize(JsonParser jp, DeserializationContext ctxt, Map<String, License> jsonLicenseInfo) throws IOException, JsonProcessingException {
	    // A value that is not an object has no fields, so the map comes back exactly as it was
	    // passed in.
	    JsonNode node = jp.readValueAsTree();
	    Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
	    
	    while (fields.hasNext()) {
	    	Map.Entry<String, JsonNode> jsonField = fields.next();
	    	
	    	if (null == jsonField.getKey()) {
	    		break;
	    	}
	    	
	    	License license = null;
	    	// Unlike the activity readers, this one does not hand the entry key to License. Every
	    	// subfield must exist, or the chained call throws NullPointerException. Quantity and
	    	// TokenCost fall back to 0 when they cannot be parsed. IsNew and IsInUse read the text
	    	// "true" as true and other text as false. ServerPort is kept as text.
	    	license = new License(jsonField.getValue().get("Feature").asText(),
                                jsonField.getValue().get("Product").asText(),
                                jsonField.getValue().get("Daemon").asText(),
                                jsonField.getValue().get("Version").asText(),
                                jsonField.getValue().get("DateOfExpiry").asText(),
                                jsonField.getValue().get("Quantity").asInt(),
                                jsonField.getValue().get("DateOfIssue").asText(),
                                jsonField.getValue().get("TokenCost").asInt(),
                                jsonField.getValue().get("LicenseFileName").asText(),
                                jsonField.getValue().get("ServerHost").asText(),
                                jsonField.getValue().get("ServerPort").asText(),
                                jsonField.getValue().get("IsNew").asBoolean(),
                                jsonField.getValue().get("IsInUse").asBoolean());
	    	// Any existing entry under the same key is replaced.
	    	jsonLicenseInfo.put(jsonField.getKey(), license);
	    }
	    
	    return jsonLicenseInfo;
	}
}
