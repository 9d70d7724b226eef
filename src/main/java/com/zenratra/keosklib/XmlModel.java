package com.zenratra.keosklib;

/**
 * XML Model
 * 
 */
public interface XmlModel {
}
