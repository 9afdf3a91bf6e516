/*
 * Holds a fixed set of ad dimensions in pixels as shared constants, each pairing a width with a
 * height. The fields are private and have no setters, so a size never changes after construction.
 * Callers read sizes back through getAdWidth and getAdHeight, and the public constructor allows
 * custom sizes.
 */
package com.dalvavel.adsdk;

public class SetAdSize {
	//Class for ad size constants
	
	private int AD_WIDTH;
	private int AD_HEIGHT;
	/**
	 * A single static field shared across all instances; no code in this class assigns it.
	 */
	public static String AdSize;

	public static final SetAdSize TOWER_LARGE = new SetAdSize(728,90); //Tower large 728x90
	public static final SetAdSize TOWER = new SetAdSize(468,60); //Tower 468x60
	
	/**
	 * Has the same 300x50 dimensions as X_LARGE, so these two constants can only be told apart by
	 * reference, not by size.
	 */
	public static final SetAdSize XX_LARGE_HIGH = new SetAdSize(300,50); //XX Large High 300x50
	public static final SetAdSize XX_LARGE = new SetAdSize(320,50); //XX Large 320x50
	
	public static final SetAdSize X_LARGE = new SetAdSize(300,50); //X Large 300x50
	public static final SetAdSize X_LARGE_HIGH = new SetAdSize(300,75); //X Large High 300x75
	
	public static final SetAdSize LARGE = new SetAdSize(216,36);//Large 216x36
	public static final SetAdSize LARGE_HIGH = new SetAdSize(216,54);//Large High 216x54
	
	public static final SetAdSize MEDIUM = new SetAdSize(168,28);// Medium 168x28
	public static final SetAdSize MEDIUM_HIGH = new SetAdSize(168,42); // Medium High 168x42
	
	public static final SetAdSize SMALL = new SetAdSize(120,20);//Small 120x20
	public static final SetAdSize SMALL_HIGH = new SetAdSize(120,30); //Small High 120x30
	public static final SetAdSize HANDLE = new SetAdSize(50,50); // Handle

	/**
	 * Values are stored as given, with no check for zero or negative numbers. The order is width
	 * then height, so new SetAdSize(320,50) gives width 320 and height 50.
	 */
	public SetAdSize(int Ad_Width, int Ad_Height) {
		AD_HEIGHT = Ad_Height;
		AD_WIDTH = Ad_Width;
		
	}

	public int getAdHeight() {
		return AD_HEIGHT;
	}


	public int getAdWidth() {
		return AD_WIDTH;
	}
}
