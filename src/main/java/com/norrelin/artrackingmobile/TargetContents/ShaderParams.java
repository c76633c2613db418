/*
 * Keeps named float values for one GL program and uploads each as a float uniform of the same
 * name. setFloatParamWithValue stores a new value together with its previous value and start and
 * end times taken from the ARTime clock, using any duration set earlier through
 * setDurationForParam. Every one of these entries is a map key, so commit sends them all. commit
 * must run with the program from setShaderObject in use, because glUniform1f writes to the current
 * program.
 */
package com.norrelin.artrackingmobile.TargetContents;

import android.opengl.GLES20;

import com.norrelin.artrackingmobile.ARCommon.ARTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ShaderParams {

    /**
     * Holds the live store: the seeded entries plus every value, start value and time written
     * later. Its keys are uniform names.
     */
    private Map<String, Float> defaultValues = new HashMap<>();
    /**
     * Duration in seconds, added to the current time when that parameter is next set. A parameter
     * with no entry changes instantly.
     */
    private Map<String, Float> durations = new HashMap<>();
    /**
     * Uniform locations cached per name for the current program, including the -1 returned for
     * names the program lacks.
     */
    private Map<String, Integer> handlers = new HashMap<>();

    private int _shaderObject = 0;
    private int _cx;

    public int getCx() {
        return _cx;
    }

    public void setCx(int _cx) {
        this._cx = _cx;
    }

    public ShaderParams(){

        initDefaultValues();
    }


    /**
     * Seeds each animatable parameter with a value, a _start_value, and _start_time and _end_time
     * of 0. The cromaKey names get a value only.
     */
    private void initDefaultValues(){

        defaultValues.put("prop_opacity", 1f);
        defaultValues.put("prop_groove_rot_freq", 0f);
        defaultValues.put("prop_groove_rot_ampl", 0f);
        defaultValues.put("prop_groove_x_freq", 0f);
        defaultValues.put("prop_groove_x_ampl", 0f);
        defaultValues.put("prop_groove_y_freq", 0f);
        defaultValues.put("prop_groove_y_ampl", 0f);
        defaultValues.put("prop_offset_x", 0f);
        defaultValues.put("prop_offset_y", 0f);
        defaultValues.put("prop_scale_x", 1f);
        defaultValues.put("prop_scale_y", 1f);
        defaultValues.put("prop_transform_origin_x", 1f);
        defaultValues.put("prop_transform_origin_y", 1f);
        defaultValues.put("prop_texcoord_rot", 0f);
        defaultValues.put("prop_texcoord_scalex", 1f);
        defaultValues.put("prop_texcoord_scaley", 1f);
        defaultValues.put("prop_texcoord_offsetx", 0f);
        defaultValues.put("prop_texcoord_offsety", 0f);
        defaultValues.put("prop_cromaKeyHue", -1f);
        defaultValues.put("prop_cromaKeySaturation", -1f);
        defaultValues.put("prop_cromaKeyValue", -1f);
        defaultValues.put("prop_cromaKeyToleranceInRad", 0.1f);


        defaultValues.put("prop_opacity_start_value", 1f);
        defaultValues.put("prop_groove_rot_freq_start_value", 0f);
        defaultValues.put("prop_groove_rot_ampl_start_value", 0f);
        defaultValues.put("prop_groove_x_freq_start_value", 0f);
        defaultValues.put("prop_groove_x_ampl_start_value", 0f);
        defaultValues.put("prop_groove_y_freq_start_value", 0f);
        defaultValues.put("prop_groove_y_ampl_start_value", 0f);
        defaultValues.put("prop_offset_x_start_value", 0f);
        defaultValues.put("prop_offset_y_start_value", 0f);
        defaultValues.put("prop_scale_x_start_value", 1f);
        defaultValues.put("prop_scale_y_start_value", 1f);
        defaultValues.put("prop_transform_origin_x_start_value", 1f);
        defaultValues.put("prop_transform_origin_y_start_value", 1f);
        defaultValues.put("prop_texcoord_rot_start_value", 0f);
        defaultValues.put("prop_texcoord_scalex_start_value", 1f);
        defaultValues.put("prop_texcoord_scaley_start_value", 1f);
        defaultValues.put("prop_texcoord_offsetx_start_value", 0f);
        defaultValues.put("prop_texcoord_offsety_start_value", 0f);


        defaultValues.put("prop_opacity_start_time", 0f);
        defaultValues.put("prop_groove_rot_freq_start_time", 0f);
        defaultValues.put("prop_groove_rot_ampl_start_time", 0f);
        defaultValues.put("prop_groove_x_freq_start_time", 0f);
        defaultValues.put("prop_groove_x_ampl_start_time", 0f);
        defaultValues.put("prop_groove_y_freq_start_time", 0f);
        defaultValues.put("prop_groove_y_ampl_start_time", 0f);
        defaultValues.put("prop_offset_x_start_time", 0f);
        defaultValues.put("prop_offset_y_start_time", 0f);
        defaultValues.put("prop_scale_x_start_time", 0f);
        defaultValues.put("prop_scale_y_start_time", 0f);
        defaultValues.put("prop_transform_origin_x_start_time", 0f);
        defaultValues.put("prop_transform_origin_y_start_time", 0f);
        defaultValues.put("prop_texcoord_rot_start_time", 0f);
        defaultValues.put("prop_texcoord_scalex_start_time", 0f);
        defaultValues.put("prop_texcoord_scaley_start_time", 0f);
        defaultValues.put("prop_texcoord_offsetx_start_time", 0f);
        defaultValues.put("prop_texcoord_offsety_start_time", 0f);

        defaultValues.put("prop_opacity_end_time", 0f);
        defaultValues.put("prop_groove_rot_freq_end_time", 0f);
        defaultValues.put("prop_groove_rot_ampl_end_time", 0f);
        defaultValues.put("prop_groove_x_freq_end_time", 0f);
        defaultValues.put("prop_groove_x_ampl_end_time", 0f);
        defaultValues.put("prop_groove_y_freq_end_time", 0f);
        defaultValues.put("prop_groove_y_ampl_end_time", 0f);
        defaultValues.put("prop_offset_x_end_time", 0f);
        defaultValues.put("prop_offset_y_end_time", 0f);
        defaultValues.put("prop_scale_x_end_time", 0f);
        defaultValues.put("prop_scale_y_end_time", 0f);
        defaultValues.put("prop_transform_origin_x_end_time", 0f);
        defaultValues.put("prop_transform_origin_y_end_time", 0f);
        defaultValues.put("prop_texcoord_rot_end_time", 0f);
        defaultValues.put("prop_texcoord_scalex_end_time", 0f);
        defaultValues.put("prop_texcoord_scaley_end_time", 0f);
        defaultValues.put("prop_texcoord_offsetx_end_time", 0f);
        defaultValues.put("prop_texcoord_offsety_end_time", 0f);
    }

    public void setShaderObject(int shaderObject){

        _shaderObject = shaderObject;
        // Locations belong to one program, so the cache is dropped whenever the program changes.
        handlers.clear();
    }

    public void setDurationForParam(float duration, String param){
        durations.put(param, Float.valueOf(duration));
    }

    /**
     * Times are seconds since the ARTime origin. The start value is the previous value, or the new
     * value if there was none, so a first write does not animate. Example: prop_opacity at 1 with
     * duration 2, set to 0 at time 10, gives start value 1, value 0, start time 10 and end time
     * 12.
     */
    public void setFloatParamWithValue(String param, float value){

        float now = (float)((new Date().getTime() - ARTime.getInstance().getOrigin().getTime()))/1000.f;
        float duration = 0;
        if(durations.containsKey(param)){
            duration = durations.get(param);
        }

        float endTime = now + duration;

        if(defaultValues.containsKey(param)){
            float oldValue = defaultValues.get(param).floatValue();
            defaultValues.put(param + "_start_value", oldValue);
        } else {
            defaultValues.put(param + "_start_value", value);
        }
        defaultValues.put(param, value);
        defaultValues.put(param + "_start_time", (now));
        defaultValues.put(param + "_end_time", (endTime));

    }

    /**
     * Throws NullPointerException for a name that was never stored.
     */
    public float getFloatParam(String param){
        return defaultValues.get(param).floatValue();
    }

    public void commit(){

        // 0 means no program has been set, so nothing is uploaded.
        if(_shaderObject != 0) {

            for (String param : defaultValues.keySet()) {
                int handle = 0;
                if (handlers.containsKey(param)) {
                    handle = handlers.get(param).intValue();
                } else {
                    // Looked up once per name per program. glGetUniformLocation returns -1 for
                    // names that are not active uniforms.
                    handle = GLES20.glGetUniformLocation(_shaderObject, param);
                    handlers.put(param, Integer.valueOf(handle));
                }

                // Skips names the program lacks.
                if (handle >= 0) {
                    GLES20.glUniform1f(handle, defaultValues.get(param).floatValue());
                }
            }
        }
    }


}
