/*
 * Builds an upload body whose configuration field holds the whole variable and block registry,
 * already serialized to a JSON string, so the outer body carries it as one string value.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.network.ArtisanAPIJsonUploadBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.util.Map;

/**
 * Upload class for PowerHooks
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PowerHookUpload extends ArtisanAPIJsonUploadBody {
    @JsonProperty(value = "configuration")
    private String configuration;
    
    /**
     * config_settings and code_blocks are the two keys inside that serialized string.
     */
    public class PowerHookUploadConfiguration {
        @JsonProperty(value = "config_settings")
        private Map<String,PowerHookVariable> allVariables;
        
        @JsonProperty(value = "code_blocks")
        private Map<String,PowerHookBlock> allBlocks;
        
        public PowerHookUploadConfiguration() {
            
        }
        
        public PowerHookUploadConfiguration(Map<String,PowerHookVariable> allVariables,Map<String,PowerHookBlock> allBlocks) {
            this.allVariables = allVariables;
            this.allBlocks = allBlocks;
        }
        
        public Map<String,PowerHookVariable> getAllVariables() {
            return this.allVariables;
        }
        
        public Map<String,PowerHookBlock> getAllBlocks() {
            return this.allBlocks;
        }
    }

    /**
     * The no-argument form leaves configuration null.
     */
    public PowerHookUpload() {
    }
            
    /**
     * Serialization happens once here, so later changes to the maps are not reflected. A
     * serializer failure surfaces as JsonProcessingException from this constructor.
     */
    public PowerHookUpload(Map<String,PowerHookVariable> allVariables,Map<String,PowerHookBlock> allBlocks,String appId, String authToken,String version) throws JsonProcessingException {
        super(appId,authToken,version);
        
        ObjectWriter objectWriter = JacksonUtils.getWriterForPowerHookConfiguration();
        configuration = objectWriter.writeValueAsString(new PowerHookUploadConfiguration(allVariables,allBlocks));
    }

    
    public String getConfiguration() {
        return configuration;
    }
}
