package com.dorvilor.reverseengineering.models;

/**
 * What the editor is told of one view.
 */
public class ViewMetaData {
}
