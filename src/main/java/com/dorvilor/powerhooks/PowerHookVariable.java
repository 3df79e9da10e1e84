/*
 * Holds one string setting in default, published and experimental forms plus a friendly name, and
 * returns one of them based on the inherited isRunning() state. getCurrentValue posts an
 * experiment started or stopped event on each call, so every read also notifies the event bus.
 * Jackson maps the fields to default_value, friendly_name, exp_value and value; the chosen current
 * value itself is not serialized.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanExperimentStarted;
import com.dorvilor.otto.event.ArtisanExperimentStopped;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * PowerHook subtype for variables
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PowerHookVariable extends PowerHook {
    
    @JsonProperty(value = "default_value")
    private String defaultValue;
    @JsonProperty(value = "friendly_name")
    private String friendlyName;
    @JsonProperty(value = "exp_value")
    private String experimentalValue;
    @JsonProperty(value = "value")
    private String publishedValue;
    
    /**
     * Used by Jackson: all four strings start empty rather than null.
     */
    public PowerHookVariable() {
        this.defaultValue = new String();
        this.friendlyName = new String();
        this.experimentalValue = new String();
        this.publishedValue = new String();
    }
    
    /**
     * Registration form: the experimental and published values stay null.
     */
    public PowerHookVariable(String friendlyName,String defaultValue) {
        this.friendlyName = friendlyName;
        this.defaultValue = defaultValue;
    }
    
    public String getPublishedValue() {
        return this.publishedValue;
    }
    
    public void setPublishedValue(String publishedValue) {
        this.publishedValue = publishedValue;
    }
    
    public String getDefaultValue() {
        return this.defaultValue;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }
    
    @JsonIgnore
    public String getCurrentValue() {
        // A null published value falls back to the default, but an empty one does not. With
        // published "" and default "blue", a stopped hook returns "". When running, the
        // experimental value is returned even if it is null.
        if(isRunning()) {
            EventBus.post(new ArtisanExperimentStarted(this.getVariationId()));
            return this.experimentalValue;
        }
        else {
            EventBus.post(new ArtisanExperimentStopped(this.getVariationId()));
            if(this.publishedValue != null)
                return this.publishedValue;
            else
                return this.defaultValue;
        }
    }
    
    public String getExperimentalValue() {
        return this.experimentalValue;
    }
    
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }
    
    public void setExperimentalValue(String experimentalValue) {
        this.experimentalValue = experimentalValue;
    } 

    /**
     * Any object that is not a PowerHookVariable, null included, is unequal.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof PowerHookVariable))
            return false;
        PowerHookVariable rhs = (PowerHookVariable)o;
        
        // Start, end and variation id must all match, as must both names and both values; two
        // nulls match.
        boolean hooksEqual = ( Objects.equals(this.start, rhs.getStart()) && Objects.equals(this.end, rhs.getEnd()) 
                               && Objects.equals(this.getVariationId(), rhs.getVariationId())); 
        
        boolean namesEqual = Objects.equals(this.defaultValue, rhs.getDefaultValue()) 
                             && Objects.equals(this.friendlyName, rhs.getFriendlyName());
        
        boolean valsEqual = Objects.equals(this.experimentalValue, rhs.getExperimentalValue()) 
                            && Objects.equals(this.publishedValue, rhs.getPublishedValue());
        
        if(hooksEqual && valsEqual && namesEqual) {
            return true;
        }
        else
            return false;
    } 
}
