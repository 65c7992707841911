package com.rennetix.lib;

/**
 * The kind of payment under way, by the request type that startPayment was given.
 */
public enum ActivityType {
	SALE, PREAUTH, TIP, PWCB, CBWP
}
