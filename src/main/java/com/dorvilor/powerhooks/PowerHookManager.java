/*
 * Keeps one process-wide registry of variables and blocks keyed by id, reached through static
 * methods that forward to a lazily created singleton. Apps register ids with defaults first;
 * setValueForVariable and setDataForBlock later merge server-sent values into those entries and
 * ignore ids that were never registered. Reads go through getVariableValue and executeBlock, which
 * pick the running, published or default value. They also report an experiment view to analytics
 * when the hook is running. Both maps are plain HashMaps with no locking of their own.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.utils.guava.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager class for working with PowerHooks
 *
 */
public class PowerHookManager {
    
    Map<String, PowerHookVariable> variables = null;
    Map<String, PowerHookBlock> blocks = null;

    /**
     * The JVM initializes the holder class on the first call to getInstance, so the single
     * instance is created lazily and only once.
     */
    private static class PowerHookManagerInstanceHolder {
        private static final PowerHookManager INSTANCE = new PowerHookManager();
    }
    
    public static PowerHookManager getInstance() {
        return PowerHookManagerInstanceHolder.INSTANCE;
    }
    
    private PowerHookManager() {
        initialize();
    }
    
    /**
     * Replaces both maps, so calling it again drops every registration.
     */
    protected void initialize() {
        variables = new HashMap<String,PowerHookVariable>();
        blocks = new HashMap<String,PowerHookBlock>();
    }

    public static void registerVariable(String hookId,String friendlyName,String defaultValue) {
        getInstance()._registerVariable(hookId,friendlyName,defaultValue);
    }
    /**
     * A repeated id replaces the earlier entry. The new variable has no published value, so while
     * not running it reads as its defaultValue.
     */
    private void _registerVariable(String hookId,String friendlyName,String defaultValue) {
        variables.put(hookId,new PowerHookVariable(friendlyName,defaultValue));             
    }   
    
    public static void registerBlock(String blockId,String friendlyName,Map<String,String> defaultData, ArtisanBlock block) {
        getInstance()._registerBlock(blockId,friendlyName,defaultData,block);
    }
    private void _registerBlock(String blockId,String friendlyName,Map<String,String> defaultData, ArtisanBlock block) {
        blocks.put(blockId,new PowerHookBlock(friendlyName,defaultData,block));
    }  
  
    public static void executeBlock(String blockId) {
        executeBlock(blockId,new HashMap<String, Object>());
    }
    
    public static void executeBlock( String blockId,Map<String,Object> extraData ) {
        getInstance()._executeBlock(blockId, extraData);
    }
  
    /**
     * Unknown ids return silently. A block registered without an ArtisanBlock still has its
     * analytics view sent, but getCurrentData is not called for it, so no start or stop event
     * fires.
     */
    private void _executeBlock( String blockId,Map<String,Object> extraData ) {
        PowerHookBlock powerHookBlock = blocks.get(blockId);
        
        if(powerHookBlock == null) {
            return;
        }
        
        ArtisanBlock block = powerHookBlock.getBlock();
        
        if(block != null) {
            block.execute(powerHookBlock.getCurrentData(), extraData);
        }
        
        Optional<String> experimentName = getExperimentNameForBlock(blockId);
        if(experimentName.isPresent()) {        
            AnalyticsUtils.sendExperimentViewed(experimentName.get(),AnalyticsEvent.ExperimentType.POWERHOOK);
        }
    }
    
    /**
     * Assumes the id is registered; _executeBlock returns before reaching this for unknown ids.
     */
    private Optional<String> getExperimentNameForBlock(String blockId) {
        PowerHookBlock block = blocks.get(blockId);
        if(block.isRunning())
            return Optional.fromNullable(block.getExperimentName());
        else
            return Optional.absent();
    }
  
    
    /**
     * The view is reported before the value is read. An unknown id sends nothing and returns null.
     */
    public static String getVariableValue(String hookId) {
        Optional<String> exp = getInstance().getExperimentNameForVariable(hookId);
        if(exp.isPresent()) {        
            AnalyticsUtils.sendExperimentViewed(exp.get(),AnalyticsEvent.ExperimentType.POWERHOOK);
        }    

        return getInstance()._getPowerHookVariableValue(hookId);
    }
    
    private Optional<String> getExperimentNameForVariable(String hookId) {
        PowerHookVariable var = variables.get(hookId);
        if(var != null && var.isRunning())
            return Optional.fromNullable(var.getExperimentName());
        else
            return Optional.absent();
    }
    
    private String _getPowerHookVariableValue(String hookId) {
        PowerHookVariable powerHookVariable = variables.get(hookId);
        String currentValue = null;
        if(powerHookVariable != null) {
            currentValue = powerHookVariable.getCurrentValue();   
        }
        return currentValue;
    }
    
    public static void setValueForVariable(String hookId,PowerHookVariable phook) {
        getInstance()._setValueForVariable(hookId,phook);
    }

    /**
     * The registered default and friendly name are kept because the incoming object may not carry
     * them. The incoming current value becomes its published value: a running hook with exp_value
     * "red" is stored with published "red". A stopped one keeps its own published value, or takes
     * its own default when that is null.
     */
    private void _setValueForVariable(String hookId,PowerHookVariable phook) {
        if(variables.get(hookId) == null)
            return;
        
        String oldDefault = variables.get(hookId).getDefaultValue();
        String oldFriendly = variables.get(hookId).getFriendlyName();
        
        phook.setPublishedValue(phook.getCurrentValue());
        phook.setDefaultValue(oldDefault);
        phook.setFriendlyName(oldFriendly);
        
        variables.put(hookId,phook);   
    }   
    
    public static void setDataForBlock(String blockId,PowerHookBlock block) {
        getInstance()._setDataForBlock(blockId, block);
    }
    
    /**
     * Updates the registered block in place, keeping its ArtisanBlock. The experimental map is
     * always overwritten, even with null, but a null published map leaves the old one.
     */
    private void _setDataForBlock(String blockId,PowerHookBlock newBlock) {
        PowerHookBlock block = blocks.get(blockId);
        
        if(block != null) {      
            block.setExperimentalValue(newBlock.getExperimentalValue());
            if(newBlock.getPublishedValue() != null)
                block.setPublishedValue(newBlock.getPublishedValue());
            block.copyFields(newBlock);
        }
    }
    
    public static Map<String,PowerHookVariable> getAllVariables() {
        return getInstance()._getAllVariables();
    }
    
    /**
     * Returns the live map, so callers see and can change the registry itself.
     */
    private Map<String,PowerHookVariable> _getAllVariables() {
        return variables;
    }
    
    public static Map<String,PowerHookBlock> getAllBlocks() {
        return getInstance()._getAllBlocks();
    }
    
    private Map<String,PowerHookBlock> _getAllBlocks() {
        return blocks;
    }
}
