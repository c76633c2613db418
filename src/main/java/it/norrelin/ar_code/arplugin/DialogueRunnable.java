package it.norrelin.ar_code.arplugin;

import org.json.JSONArray;
import org.json.JSONObject;

/** classe che rappresenta una callback per eventi J<->O
 * potrebbe contenere una serializzazione o ad es. una signature javascript
 * per ora contiene un oggetto parsato in vari formati
 */

//Usiamo un Runnable perche' le callback dovranno essere interamente eseguite
//nel main thread dell'activity
public abstract class DialogueRunnable implements Runnable {
	/**
	 * DialoguePlugin fills only the field matching the response kind before run(). The other field
	 * keeps whatever it held before.
	 */
	protected JSONArray _arrayData = null;
	protected JSONObject _objectData = null;
	protected DialoguePlugin _dialogue = null;
	
	public DialogueRunnable() {
		
	}
	
	public void setArrayData(JSONArray data) {
		_arrayData = data;
	}
	
	public void setObjectData(JSONObject data) {
		_objectData = data;		
	}
	
	/**
	 * Set by DialoguePlugin when the callback is registered.
	 */
	public void setDialogue(DialoguePlugin dialogue) {
		_dialogue = dialogue;
	}
}
