package com.ibm.icl.lks.options;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One directive of the license server's options file. The content holds the text of its line or
 * lines, written as "Content" in JSON.
 */
public abstract class OptionsDirective {

    @JsonProperty("Content")
    public String getContent() {
        return content;
    }

    @JsonProperty("Content")
    public void setContent(String content) {
        this.content = content;
    }

    @JsonProperty("Content")
    private String content = null;
}
