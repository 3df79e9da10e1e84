package com.dorvilor.reverseengineering.models;

/**
 * An activity's view tree as the editor sees it.
 */
public class ReverseEngineeredView {
}
