/*
 * Hooks that rewrite a key before lookup and its localized text afterwards.
 */
package it.norrelin.ar_code.arplugin;

public abstract class TextProcessor {
	
	public abstract String processKey(String key);
	public abstract String processText(String text);
	
}
