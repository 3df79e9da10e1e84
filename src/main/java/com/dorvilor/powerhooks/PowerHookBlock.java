/*
 * Holds one named block's string-map payload in three versions (default, published and
 * experimental) and picks which map a caller gets from the inherited isRunning() state. Jackson
 * fills the maps from JSON keys. The ArtisanBlock to run is attached only by the three-argument
 * constructor and is never serialized. getCurrentData is the path used when a block runs, and it
 * posts an experiment started or stopped event on each call. getDataForArtisanTools makes the same
 * choice without events, and Jackson writes its result as current_data.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanExperimentStarted;
import com.dorvilor.otto.event.ArtisanExperimentStopped;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * PowerHook class for executing blocks of code
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PowerHookBlock extends PowerHook {
    
    @JsonProperty(value = "friendly_name")
    private String friendlyName;
    @JsonProperty(value = "default_data")
    private Map<String,String> defaultData;
    @JsonProperty(value = "value")
    private Map<String,String> publishedValue;
    @JsonProperty(value = "exp_value")
    private Map<String,String> experimentalValue;
    
    @JsonIgnore
    private ArtisanBlock block;
    
    /**
     * Used by Jackson: every map starts empty and the variation id empty, so no branch of the
     * selection returns null unless a setter or incoming JSON later stores null.
     */
    public PowerHookBlock() {
        this.friendlyName = new String();
        this.defaultData = new HashMap<String, String>();
        this.publishedValue = new HashMap<String, String>();
        this.experimentalValue = new HashMap<String, String>();
        this.setVariationId(new String());
    }
    
    /**
     * Registration path: experimentalValue is the same map object as defaultData, and
     * publishedValue stays null, so a block that is not running falls through to defaultData.
     */
    public PowerHookBlock(String friendlyName,Map<String,String> defaultData, ArtisanBlock block) {
        this.friendlyName = friendlyName;
        this.defaultData = defaultData;
        this.experimentalValue = defaultData;
        this.block = block;
    }
    
    /**
     * Makes the same choice as getCurrentData but posts nothing, so serializing the block does not
     * fire experiment events.
     */
    @JsonProperty("current_data")
    public Map<String,String> getDataForArtisanTools() {
        if(this.isRunning())
            return experimentalValue;
        else if(this.publishedValue != null)
            return publishedValue;
        else
            return defaultData;
    }
    
    @JsonIgnore
    public Map<String,String> getCurrentData() {
        // Running wins even if experimentalValue is null. Otherwise published beats default, and
        // an empty published map is still returned because only null falls through.
        if(isRunning()) {
            EventBus.post(new ArtisanExperimentStarted(this.variationId));
            return experimentalValue;
        }
        else {
            EventBus.post(new ArtisanExperimentStopped(this.variationId));
            if(this.publishedValue != null)
                return publishedValue;
            else
                return defaultData;
        }
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }
    
    public Map<String,String> getDefaultData() {
        return this.defaultData;
    }
    public ArtisanBlock getBlock() {
        return this.block;
    }
    
    public Map<String,String> getPublishedValue() {
        return this.publishedValue;
    }

    public void setPublishedValue(Map<String,String> publishedValue) {
        this.publishedValue = publishedValue;
    }

    public Map<String,String> getExperimentalValue() {
        return this.experimentalValue;
    }

    public void setExperimentalValue(Map<String,String> experimentalValue) {
        this.experimentalValue = experimentalValue;
    } 

    /**
     * Any object that is not a PowerHookBlock, null included, is unequal. Start and end count as
     * equal when all four are null or when each pair matches by Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        PowerHookBlock rhs = null;
        if( o instanceof PowerHookBlock) {
            rhs = (PowerHookBlock)o;

            boolean datesNull = ( this.start == null && rhs.getStart() == null
                                  && this.end == null && rhs.getEnd() == null );
            boolean datesEqual = false;
            if(!datesNull) {
                datesEqual = ( Objects.equals(this.start, rhs.getStart()) && Objects.equals(this.end, rhs.getEnd()) );
            }
            
            // The ArtisanBlock is not compared. It is JSON-ignored and only set by the registering
            // constructor. Two null values match.
            boolean valsEqual = ( 
                         Objects.equals(this.defaultData, rhs.getDefaultData()) && Objects.equals(this.friendlyName, rhs.getFriendlyName())
                         && Objects.equals(this.experimentalValue, rhs.getExperimentalValue()) && Objects.equals(this.publishedValue, rhs.getPublishedValue())
                         && Objects.equals(this.variationId, rhs.getVariationId()));
            if( valsEqual && (datesNull || datesEqual) ) {
                return true;
            }
            else 
                return false; 
        }
        return false;
    } 
    
    /**
     * Seeded with 53 and folded with 37 over the friendly name and the three maps, with
     * defaultData folded a second time. Start, end and variation id are not hashed, which still
     * agrees with equals because equal objects hold equal values in every hashed field.
     */
    @Override
    public int hashCode() {
        int result = 53;
        result = 37 * result + ( friendlyName == null ? 0 : friendlyName.hashCode() ); 
        result = 37 * result + ( defaultData == null ? 0 : defaultData.hashCode() ); 
        result = 37 * result + ( publishedValue == null ? 0 : publishedValue.hashCode() ); 
        result = 37 * result + ( experimentalValue == null ? 0 : experimentalValue.hashCode() ); 
        result = 37 * result + ( defaultData == null ? 0 : defaultData.hashCode() ); 
        return result;
    }  
}
