package se.ixriro.controllers;

/*
 * Enum providing tab transition information
 */
public enum SlideDirection {
	/**
	 * NONE swaps views without animation; LEFT and RIGHT choose the slide pair used in switchView.
	 */
	NONE,
	LEFT,
	RIGHT	
}
