package com.rennetix.lib;

/**
 * Extra transaction data for RequestHandler.buildRequest; every caller passes null.
 */
public class TranscationData {
}
