/*
 * Kinds of dashboard card that decide a card's report capabilities.
 */
package com.pelvirex.collector.plugin.beckon.entity;

public enum BeckonCardType {
    Chart,
    Panel,
    Embeddable;
}
