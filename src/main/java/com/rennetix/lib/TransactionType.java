/*
 * Lists transaction kinds, each with a numeric ID, display name and display color, and maps IDs
 * back to constants. Colors are parsed from hex text once, when each constant is created.
 */
package com.rennetix.lib;

import android.graphics.Color;

public enum TransactionType {

	SALE			(1, 	"Sale",				"#f3bde1"),
	VOID 		(2, 	"Void",				"#f2efb4"),
	SETTLEMENT 	(3, 	"Settle",			"#b6e8de"),
	REFUND 		(4, 	"Refund",			"#d3bae5"),
	REVERSE 		(5, 	"Reverse", 			"#cdc7bd"),
	BATCH 		(6, 	"Batch",				"#000000"),
	TIP 			(7, 	"Tip",				"#000000"),
	PREAUTH		(8, 	"PreAuth",			"#99daec"),
	SALE_COMPLETE(9, 	"Sale Complete",		"#8ed7b0"),
	CHECK_INVOICE(10, 	"Check Invoice", 	"#000000"),
	/**
	 * IDs skip 11, 12 and 15 to 23; looking those up returns null.
	 */
	PWCB			(13, 	"PWCB",				"#f3bde1"),
	CBWP			(14, 	"CBWP",				"#f3bde1"),
	BHARAT_QR	(24, 	"BHARAT QR",		"#f3bde1");
	
	private int id;
	private String name;
	private int color;

	TransactionType(int id, String name, String color) {
		this.id = id;
		this.name = name;
		// Color.parseColor turns "#rrggbb" into an opaque ARGB int; for example, "#000000" becomes
		// 0xFF000000.
		this.color = Color.parseColor(color);
		
 
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getColor() {
		return color;
	}

	public static TransactionType getEnumForTransactionType(String typeId) {

		// Non-numeric text such as "abc" throws NumberFormatException from parseInt before any
		// lookup.
		return getEnumForTransactionType( (Integer.parseInt(typeId))) ;
	}

	public static TransactionType getEnumForTransactionType(int typeId) {
		 
		// Linear scan in declaration order; the IDs are unique, so the first match is the only
		// one.
		for(TransactionType transactionType : values()) {
			
	 
			if(transactionType.getId() == typeId){
				 
				return transactionType;
			}
		}

		return null;

	}
}
