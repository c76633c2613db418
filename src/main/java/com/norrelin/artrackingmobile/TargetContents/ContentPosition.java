/*
 * Holds a content item's placement: width, height, top, left and z offsets, an auto-height flag,
 * and two SComponentMatrix objects for rotation and rotation pivot. The constructor sets defaults.
 * parse fills the scalar values from a positioning JSON object, and parseRotation fills the two
 * matrices from a separate rotation object. The scalar accessors are synchronized; the matrix
 * accessors and the parsers are not. equalsPosition compares two placements, including both
 * matrices.
 */
package com.norrelin.artrackingmobile.TargetContents;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentPosition {

	private boolean _autoHeight;
	private double  _width;
	private double  _height;
	private double  _top;
	private double  _left;
	private double  _z;
	
	private SComponentMatrix _rotation = null;
	private SComponentMatrix _rotationPivot = null;
	
	public ContentPosition() {
		// Height is left at the Java default 0.0 while autoHeight is true, which is the same pair
		// of values parse produces when no height is given.
		setAutoHeight( true );
		setWidth( 1 );
		setTop( 0 );
		setLeft( 0 );
		setZ( 0 );
		setRotation( 0, 0, 0 );
		setRotationPivot( 0, 0 );
	}

	public synchronized boolean getAutoHeight() {
		return _autoHeight;
	}
	
	public synchronized void setAutoHeight( boolean autoHeight ) {
		_autoHeight = autoHeight;
	}
	
	public synchronized double getWidth() {
		return _width;
	}
	
	public synchronized void setWidth( double width ) {
		_width = width;
	}

	public synchronized double getHeight() {
		return _height;
	}
	
	public synchronized void setHeight( double height ) {
		_height = height;
	}

	public synchronized double getTop() {
		return _top;
	}
	
	public synchronized void setTop( double top ) {
		_top = top;
	}

	public synchronized double getLeft() {
		return _left;
	}
	
	public synchronized void setLeft( double left ) {
		_left = left;
	}

	public synchronized double getZ() {
		return _z;
	}
	
	public synchronized void setZ( double z ) {
		_z = z;
	}

	/**
	 * Converts degrees to radians and maps the axes crosswise: input y goes to Rx, z to Ry and x
	 * to Rz. For example, x=90 gives Rz = 90/180*π ≈ 1.5708. Each call replaces the matrix with a
	 * new one.
	 */
	private void setRotation( double x, double y, double z ) {
		_rotation = new SComponentMatrix();
		_rotation.setRx((float)(y / 180 * Math.PI));
		_rotation.setRy((float)(z / 180 * Math.PI));
		_rotation.setRz((float)(x / 180 * Math.PI));
	}
	
	/**
	 * Only the translation Tx/Ty of a fresh matrix is set, so the pivot carries no rotation.
	 */
	private void setRotationPivot( double x, double y ) {
		_rotationPivot = new SComponentMatrix();
		_rotationPivot.setTx((float)x);
		_rotationPivot.setTy((float)y);
	}
	
	public SComponentMatrix getRotationPivot() {
		return _rotationPivot;
	}
	
	/**
	 * A null dict leaves the current rotation untouched. Missing axis keys count as 0. The pivot
	 * is replaced only when a "pivot" object is present; otherwise it keeps its previous value,
	 * which is (0,0) from the constructor.
	 */
	public void parseRotation( JSONObject dict ) {
		if ( dict != null ) {
			double x = 0.0, y = 0.0, z = 0.0;
			if ( dict.has("x") ) x = dict.optDouble("x", 0.0);
			if ( dict.has("y") ) y = dict.optDouble("y", 0.0);
			if ( dict.has("z") ) z = dict.optDouble("z", 0.0);
			setRotation(x, y, z);
			if ( dict.has("pivot") ) {
				JSONObject pivot = dict.optJSONObject("pivot");
				if ( pivot != null ) {
					x = 0.0; y = 0.0;
					if ( pivot.has("x") ) x = pivot.optDouble("x", 0.0);
					if ( pivot.has("y") ) y = pivot.optDouble("y", 0.0);
					setRotationPivot(x, y);
				}
			}
		}
	}
	
	public SComponentMatrix getRotation() {
		return _rotation;
	}

	/**
	 * A missing height, or a height of 0, turns autoHeight on.
	 */
	public void parse( JSONObject dict ) {
		try {
			if ( dict.has("height") ) 
				setHeight( dict.getDouble( "height" ));
			else 
				setHeight(0.0);
			
			if ( getHeight() == 0.0 ) {
				setAutoHeight( true );
			}
			else {
				setAutoHeight( false );
			}
			
			// getDouble throws if a key is missing or not numeric. The catch then logs and stops,
			// so later fields keep their old values. For example, a missing "top" sets width but
			// leaves top, left and z unchanged.
			setWidth( dict.getDouble( "width" ) );
			setTop( dict.getDouble( "top" ) );
			setLeft( dict.getDouble( "left" ) );
			setZ( dict.getDouble( "z" ) );
		} 
		catch ( JSONException e ) {
			System.out.println("ContentPosition: parse: JSONException: "+e);
		}
	}
	
	/**
	 * Sizes and offsets are compared with exact double equality. z and autoHeight are not
	 * compared. No position equals none.
	 */
	public boolean equalsPosition( ContentPosition other ) {
		if ( other == null ) return false;
		// When only one side has a null matrix, its flag stays false and the result is false.
		boolean _rot_same = false, _rotp_same = false;
		if ( (_rotation == null) && (other._rotation == null ) ) _rot_same = true;
		else if ( (_rotation != null ) && (other._rotation != null ) ) {
			_rot_same = _rotation.equalsSComponentMatrix(other._rotation);
		}
		if ( (_rotationPivot == null) && (other._rotationPivot == null ) ) _rotp_same = true;
		else if ( (_rotationPivot != null ) && (other._rotationPivot != null ) ) {
			_rotp_same = _rotationPivot.equalsSComponentMatrix(other._rotationPivot);
		}
		return 
				( _width == other._width ) && ( _height == other._height ) && 
				( _top == other._top ) && ( _left == other._left ) &&
				_rot_same && _rotp_same;
	}
}
