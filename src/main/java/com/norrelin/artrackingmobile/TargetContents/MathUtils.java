/*
 * Converts between 4x4 column-major transforms (translation in elements 12–14) and three Euler
 * angles plus per-axis scale, and builds a pose that spans the screen at a fixed depth.
 * eulerToMatrix and matrixToEuler invert each other while the middle angle stays strictly between
 * -π/2 and π/2. Scale has to be divided out before the angles are read, either by
 * matrixToEulerWithNormalizingScale with matrixToScale's output or by normalizing the matrix
 * first. bringToFrontToFinalPose reads the current viewport from QCARutils.
 */
package com.norrelin.artrackingmobile.TargetContents;

import android.graphics.PointF;
import android.graphics.Rect;

import com.norrelin.artrackingmobile.ARCommon.QCARutils;

public class MathUtils {

    /**
     * Reads only the 3x3 rotation part. Near gimbal lock (element 1 beyond ±0.99998) the first and
     * third angles merge, so the third is fixed at 0 and the first takes their combined angle from
     * elements 8 and 10. Example: euler (0.5, 0.2, 0.1) through eulerToMatrix gives element 1 =
     * sin 0.2 ≈ 0.199, and this returns (0.5, 0.2, 0.1).
     */
    public static void matrixToEuler(float[] matrix, float[] euler){

        if(matrix[1] > .99998){
            euler[0] = (float)Math.atan2(matrix[8], matrix[10]);
            euler[1] = (float)(Math.PI/2);
            euler[2] = 0;
        }else if(matrix[1] < -.99998){
            euler[0] = (float)Math.atan2(matrix[8], matrix[10]);
            euler[1] = (float)-(Math.PI/2);
            euler[2] = 0;
        }else{
            euler[0] = (float)Math.atan2(-matrix[2], matrix[0]);
            euler[2] = (float)Math.atan2(-matrix[9], matrix[5]);
            euler[1] = (float)Math.asin(matrix[1]);
        }
    }



    /**
     * Same decomposition, but it first divides column 0 by scale[0], column 1 by scale[1] and
     * column 2 by scale[2], so every scale component must be non-zero. The input matrix is left
     * unchanged.
     */
    public static void matrixToEulerWithNormalizingScale(float[] matrix, float[] euler, float[] scale){

        float _m0 = matrix[0]/scale[0];
        float _m1 = matrix[1]/scale[0];
        float _m2 = matrix[2]/scale[0];
        float _m5 = matrix[5]/scale[1];
        float _m8 = matrix[8]/scale[2];
        float _m9 = matrix[9]/scale[2];
        float _m10 = matrix[10]/scale[2];


        if(_m1 > .99998){
            euler[0] = (float)Math.atan2(_m8, _m10);
            euler[1] = (float)(Math.PI/2);
            euler[2] = 0;
        }else if(_m1 < -.99998){
            euler[0] = (float)Math.atan2(_m8, _m10);
            euler[1] = (float)-(Math.PI/2);
            euler[2] = 0;
        }else{
            euler[0] = (float)Math.atan2(-_m2, _m0);
            euler[2] = (float)Math.atan2(-_m9, _m5);
            euler[1] = (float)Math.asin(_m1);
        }
    }

    /**
     * Writes only the nine rotation entries. Elements 3, 7, 11 and 12–15 keep the caller's values,
     * so the caller sets element 15 and the translation.
     */
    public static void eulerToMatrix(float[] euler, float[] matrix){

        float ch = (float)Math.cos(euler[0]);
        float sh = (float)Math.sin(euler[0]);
        float ca = (float)Math.cos(euler[1]);
        float sa = (float)Math.sin(euler[1]);
        float cb = (float)Math.cos(euler[2]);
        float sb = (float)Math.sin(euler[2]);


        matrix[0] = ch * ca;
        matrix[4] = sh * sb - ch * sa * cb;
        matrix[8] = ch * sa * sb + sh * cb;
        matrix[1] = sa;
        matrix[5] = ca * cb;
        matrix[9] = -ca * sb;
        matrix[2] = -sh * ca;
        matrix[6] = sh * sa * cb + ch * sb;
        matrix[10] = -sh * sa * sb + ch * cb;




    }
	
	
	/**
	 * Each scale is the length of one of the first three columns: (2, 0, 0) gives 2. A mirrored
	 * axis still comes back positive.
	 */
	public static void matrixToScale(float[] matrix, float[] scale){
		
		scale[0] = (float)Math.sqrt(matrix[0]*matrix[0] + matrix[1]*matrix[1] + matrix[2]*matrix[2]);
		scale[1] = (float)Math.sqrt(matrix[4]*matrix[4] + matrix[5]*matrix[5] + matrix[6]*matrix[6]);
		scale[2] = (float)Math.sqrt(matrix[8]*matrix[8] + matrix[9]*matrix[9] + matrix[10]*matrix[10]);
		
		
	}
	
	/**
	 * Unprojects the screen corners at window depth 0.99 and writes into finalPose a pose centred
	 * in that area, with its axes turned for rotation codes 0, 1 and 3. Any other code leaves
	 * finalPose untouched. Returns the area's width and height, swapped for rotation 0.
	 */
	public static PointF bringToFrontToFinalPose(float[] projection, float[] finalPose, int rotation){

        float[] givenPose = new float[16];
        givenPose[0] = 1;
        givenPose[5] = 1;
        givenPose[10] = 1;
        givenPose[15] = 1;

        Rect rect = QCARutils.getInstance().getViewport();
        int width = (rect.right - rect.left);
        int height = (rect.bottom - rect.top);

        int[] viewport = {rect.left, rect.top, width, height};

        float[] x0t = new float[1];
        float[] y0t = new float[1];
        float[] z0t = new float[1];
        float[] x1t = new float[1];
        float[] y1t = new float[1];
        float[] z1t = new float[1];
        float[] x2t = new float[1];
        float[] y2t = new float[1];
        float[] z2t = new float[1];
        float[] x3t = new float[1];
        float[] y3t = new float[1];
        float[] z3t = new float[1];

        float d = 0.99f;

        float factor = 2;

        // The corners are (0, H), (0, 0), (W, 0) and (W, H), with W = 2*left + width and H = 2*top
        // + height. For a viewport centred past the screen edges this gives the visible size: left
        // -100 and width 1280 give 1080.
        GLUProject.gluUnProject(0 , factor * QCARutils.getInstance().getViewport().top + height, d, givenPose, projection, viewport, x0t, y0t, z0t);
        GLUProject.gluUnProject(0 , 0, d, givenPose, projection, viewport, x1t, y1t, z1t);
        GLUProject.gluUnProject(factor * QCARutils.getInstance().getViewport().left + width, 0, d, givenPose, projection, viewport, x2t, y2t, z2t);
        GLUProject.gluUnProject(factor * QCARutils.getInstance().getViewport().left + width, factor * QCARutils.getInstance().getViewport().top + height, d, givenPose, projection, viewport, x3t, y3t, z3t);


        // Corners 1 and 3 lie on opposite x edges and corners 0 and 2 on opposite y edges.
        float finalWidth = x1t[0] - x3t[0];
        float finalHeight = y0t[0] - y2t[0];

        boolean somethingNeg = false;

        if(finalWidth < 0){
            finalWidth = -finalWidth;
            somethingNeg = true;
        }
        if(finalHeight < 0){
            finalHeight = -finalHeight;
            somethingNeg = true;
        }

        // swap width and height for rotation 0
        if(rotation == 0){
            float temp = finalWidth;
            finalWidth = finalHeight;
            finalHeight = temp;
        }


        float cx = (x1t[0]+x3t[0])/2;
        float cy = (y0t[0]+y2t[0])/2;
        float cz = (z0t[0]+z2t[0])/2;


        // Rotation 0 maps x onto -y (onto +y when an extent was negative) and y onto -x. Rotation
        // 1 flips y and z, and rotation 3 flips x and z.
        if(rotation == 0){

            if(!somethingNeg){
                finalPose[0] = 0; finalPose[4] = -1; finalPose[8] = 0; finalPose[12] = cx;
                finalPose[1] = -1; finalPose[5] = 0; finalPose[9] = 0; finalPose[13] = cy;
                finalPose[2] = 0; finalPose[6] = 0; finalPose[10] = -1; finalPose[14] = cz;
                finalPose[3] = 0; finalPose[7] = 0; finalPose[11] = 0; finalPose[15] = 1;
            } else {
                finalPose[0] = 0; finalPose[4] = -1; finalPose[8] = 0; finalPose[12] = cx;
                finalPose[1] = 1; finalPose[5] = 0; finalPose[9] = 0; finalPose[13] = cy;
                finalPose[2] = 0; finalPose[6] = 0; finalPose[10] = -1; finalPose[14] = cz;
                finalPose[3] = 0; finalPose[7] = 0; finalPose[11] = 0; finalPose[15] = 1;
            }

        } else if(rotation == 1){

            finalPose[0] = 1; finalPose[4] = 0; finalPose[8] = 0; finalPose[12] = cx;
            finalPose[1] = 0; finalPose[5] = -1; finalPose[9] = 0; finalPose[13] = cy;
            finalPose[2] = 0; finalPose[6] = 0; finalPose[10] = -1; finalPose[14] = cz;
            finalPose[3] = 0; finalPose[7] = 0; finalPose[11] = 0; finalPose[15] = 1;

        } else if (rotation == 3){

            finalPose[0] = -1; finalPose[4] = 0; finalPose[8] = 0; finalPose[12] = cx;
            finalPose[1] = 0; finalPose[5] = 1; finalPose[9] = 0; finalPose[13] = cy;
            finalPose[2] = 0; finalPose[6] = 0; finalPose[10] = -1; finalPose[14] = cz;
            finalPose[3] = 0; finalPose[7] = 0; finalPose[11] = 0; finalPose[15] = 1;

        }

        return new PointF(finalWidth, finalHeight);
	}
	
}
