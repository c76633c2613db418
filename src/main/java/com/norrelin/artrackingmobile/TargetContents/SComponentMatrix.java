/*
 * Stores a transform as translation, per-axis scale and three Euler angles, and converts it to and
 * from 4x4 column-major matrices through MathUtils and ShaderUtils. setMatrix decomposes a matrix
 * and getMatrix rebuilds one. slerpToWithParamInto blends two transforms component by component.
 * The scale and euler arrays exist before any constructor body runs, so the matrix constructor can
 * fill them through setMatrix.
 */
package com.norrelin.artrackingmobile.TargetContents;

import com.norrelin.artrackingmobile.ARCommon.ShaderUtils;

public class SComponentMatrix {

    private float _tx;
    private float _ty;
    private float _tz;

    private float[] scale = new float[3];
    private float[] euler = new float[3];

    public SComponentMatrix() {
        super();

        _tx = 0;
        _ty = 0;
        _tz = 0;
        euler[0] = 0;
        euler[1] = 0;
        euler[2] = 0;
        setSx(1);
        setSy(1);
        setSz(1);
    }

    public SComponentMatrix(float[] givenMatrix) {
        super();
        setMatrix(givenMatrix);
    }

    public float getTx() {
        return _tx;
    }

    public void setTx(float _tx) {
        this._tx = _tx;
    }

    public float getTy() {
        return _ty;
    }

    public void setTy(float _ty) {
        this._ty = _ty;
    }

    public float getTz() {
        return _tz;
    }

    public void setTz(float _tz) {
        this._tz = _tz;
    }

    /**
     * Uses exact comparison, so a decomposed matrix with rounding error is not reported as
     * identity.
     */
    public boolean isIdentity(){
        if(_tx == 0 && _ty == 0 && _tz == 0 && euler[0] == 0 && euler[1] == 0 && euler[2] == 0 && scale[0] == 1 && scale[1] == 1 && scale[2] == 1){
            return true;
        }

        return false;
    }


    /**
     * givenMatrix needs 16 floats. Scale and rotation are multiplied first, then elements 12–14
     * are overwritten with the translation.
     */
    public void getMatrix(float[] givenMatrix){

        float[] rotMatrix = new float[16];
        // eulerToMatrix never writes element 15.
        rotMatrix[15] = 1;
        MathUtils.eulerToMatrix(euler, rotMatrix);

        float[] scaleMatrix = new float[16];
        scaleMatrix[0] = scale[0];
        scaleMatrix[5] = scale[1];
        scaleMatrix[10] = scale[2];
        scaleMatrix[15] = 1;


        ShaderUtils.multiplyMatrix(scaleMatrix, rotMatrix, givenMatrix);

        givenMatrix[12] = _tx;
        givenMatrix[13] = _ty;
        givenMatrix[14] = _tz;


    }

    /**
     * Works on a 16-float copy, so givenMatrix needs 15 or 16 elements. Dividing by the column
     * lengths leaves pure rotation for matrixToEuler. A zero-length column makes the reciprocal
     * infinite.
     */
    public void setMatrix(float[] givenMatrix){

        float[] normalizedMatrix = new float[16];
        for(int i=0; i<givenMatrix.length; i++){
            normalizedMatrix[i] = givenMatrix[i];
        }

        MathUtils.matrixToScale(givenMatrix, scale);

        //normalize scale
        ShaderUtils.scalePoseMatrix(1/scale[0], 1/scale[1], 1/scale[2], normalizedMatrix);

        MathUtils.matrixToEuler(normalizedMatrix, euler);

        _tx = givenMatrix[12];
        _ty = givenMatrix[13];
        _tz = givenMatrix[14];
    }

    /**
     * Applies one 2π shift, which is enough for the difference of two angles each within [-π, π].
     * Example: 3.5 becomes ≈ −2.78.
     */
    private float ensureAcute(float radians){
        if( radians > Math.PI )
            radians -= Math.PI*2;
        if( radians < -Math.PI )
            radians += Math.PI*2;

        return radians;
    }

    /**
     * Interpolates linearly, so param 0 gives this transform and param 1 gives matrix. Each Euler
     * angle is blended separately along its shorter way round. Example: rx 3.0 toward −3.0 gives a
     * delta of −6.0, wrapped to ≈0.283, so param 0.5 yields ≈3.14. Every component is read before
     * dest's copy is written, so dest may be this or matrix.
     */
    public void slerpToWithParamInto(SComponentMatrix matrix, float param, SComponentMatrix dest){

        dest.setSx(scale[0] + (matrix.getSx() - scale[0])*param);
        dest.setSy(scale[1] + (matrix.getSy() - scale[1])*param);
        dest.setSz(scale[2] + (matrix.getSz() - scale[2])*param);

        dest.setTx(_tx + (matrix.getTx() - _tx)*param);
        dest.setTy(_ty + (matrix.getTy() - _ty)*param);
        dest.setTz(_tz + (matrix.getTz() - _tz)*param);

        //rotation slerp
        float drx = matrix.getRx() - euler[0];
        float dry = matrix.getRy() - euler[1];
        float drz = matrix.getRz() - euler[2];

        //ensure acute delta
        drx = ensureAcute(drx);
        dry = ensureAcute(dry);
        drz = ensureAcute(drz);

        dest.setRx(euler[0] + drx*param);
        dest.setRy(euler[1] + dry*param);
        dest.setRz(euler[2] + drz*param);
    }


    public float getSx() {
        return scale[0];
    }


    public void setSx(float _sx) {
        this.scale[0] = _sx;
    }


    public float getSy() {
        return scale[1];
    }


    public void setSy(float _sy) {
        this.scale[1] = _sy;
    }


    public float getSz() {
        return scale[2];
    }


    public void setSz(float _sz) {
        this.scale[2] = _sz;
    }


    public float getRx() {
        return euler[0];
    }


    public void setRx(float _rx) {
        this.euler[0] = _rx;
    }


    public float getRy() {
        return euler[1];
    }


    public void setRy(float _ry) {
        this.euler[1] = _ry;
    }


    public float getRz() {
        return euler[2];
    }


    public void setRz(float _rz) {
        this.euler[2] = _rz;
    }

    /**
     * Compares each field exactly, so any NaN component makes the result false.
     */
    public boolean equalsSComponentMatrix(SComponentMatrix scm){
        for (int i=0; i<3; i++){
            if(euler[i] != scm.euler[i]) {
                return false;
            }
        }

        for (int i=0; i<3; i++){
            if(scale[i] != scm.scale[i]) {
                return false;
            }
        }


        if(_tx == scm._tx && _ty == scm._ty && _tz == scm._tz){
            return true;
        }

        return false;


    }

}
