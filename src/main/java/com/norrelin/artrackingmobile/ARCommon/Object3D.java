/*
 * Holds mesh data as plain arrays and converts them on request into NIO buffers for GL draw calls.
 * The vertex, normal and texture-coordinate getters each allocate a new direct buffer in native
 * byte order on every call, while indices are wrapped without copying. Texture coordinates can be
 * reshaped by an optional 4x4 transform before they are buffered.
 */
package com.norrelin.artrackingmobile.ARCommon;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Object3D
{
    /**
     * Stored separately from the arrays; nothing here checks it against their lengths.
     */
    private long _numVertices;
    /**
     * Number of indices that draw passes to glDrawElements; it is set independently of _indices.
     */
    private int _numIndices;
    private Texture _texture = null;
    private float[] _vertices = null;
    private float[] _normals = null;
    private float[] _texCoords = null;
    private short[] _indices = null;
    /**
     * Optional column-major 4x4 matrix applied in getTexCoordsBuffer, where null means the
     * coordinates are buffered as they are; the setter stores the caller's array by reference.
     */
    private float[] _transformMatrix = null;

    public long getNumVertices()
    {
        return _numVertices;
    }

    public void setNumVertices(long numVertices)
    {
        _numVertices = numVertices;
    }

    public float[] getVertices() { return _vertices; }

    public FloatBuffer getVerticesBuffer() {
        // Four bytes per float, so 12 floats allocate 48 bytes; this throws if the vertices were
        // never set.
        FloatBuffer verticesBuffer = ByteBuffer.allocateDirect(_vertices.length
                * (Float.SIZE / Byte.SIZE)).order(ByteOrder.nativeOrder()).asFloatBuffer();
        verticesBuffer.put(_vertices);
        ((Buffer) verticesBuffer).position(0);
        return verticesBuffer;
    }

    public void setVertices(float[] vertices)
    {
        _vertices = vertices;
    }

    public float[] getNormals() { return _normals;}

    public FloatBuffer getNormalsBuffer()
    {
        FloatBuffer normalsBuffer = ByteBuffer.allocateDirect(_normals.length
                * (Float.SIZE / Byte.SIZE)).order(ByteOrder.nativeOrder()).asFloatBuffer();
        normalsBuffer.put(_normals);
        ((Buffer) normalsBuffer).position(0);
        return normalsBuffer;
    }

    public void setNormals(float[] normals)
    {
        _normals = normals;
    }

    public float[] getTexCoords()
    {
        return _texCoords;
    }

    public FloatBuffer getTexCoordsBuffer()
    {
        float[] texCoords = _texCoords;

        // Without a transform, the original array is buffered unchanged.
        if (_transformMatrix != null)
        {
            int numTexCoords = _texCoords.length;
            texCoords = new float[numTexCoords];

            // Coordinates are read in (u, v) pairs, so the array length must be even or the i + 1
            // read goes out of bounds.
            for (int i = 0; i < numTexCoords; i += 2)
            {
                // Each pair is treated as the point (u, 1 - v, 0, 1), multiplied by the matrix and
                // divided by its w. With the identity matrix d is 1, so (0.25, 0.25) becomes
                // (0.25, 0.75) and only v is flipped.
                float d = _transformMatrix[3] * _texCoords[i + 0]
                        - _transformMatrix[7] * _texCoords[i + 1] + _transformMatrix[15]
                        + _transformMatrix[7];

                texCoords[i + 0] = (_transformMatrix[0] * _texCoords[i + 0]
                        - _transformMatrix[4] * _texCoords[i + 1] + _transformMatrix[12]
                        + _transformMatrix[4])
                        / d;
                texCoords[i + 1] = (_transformMatrix[1] * _texCoords[i + 0]
                        - _transformMatrix[5] * _texCoords[i + 1]
                        + _transformMatrix[13] + _transformMatrix[5]) / d;
            }
        }

        FloatBuffer texCoordsBuffer = ByteBuffer.allocateDirect(texCoords.length
                * (Float.SIZE / Byte.SIZE)).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordsBuffer.put(texCoords);
        ((Buffer) texCoordsBuffer).position(0);
        return texCoordsBuffer;
    }

    public void setTexCoords(float[] texCoords)
    {
        _texCoords = texCoords;
    }

    public void setTransformMatrix(float[] transformMatrix)
    {
        _transformMatrix = transformMatrix;
    }

    public int getNumIndices()
    {
        return _numIndices;
    }

    public void setNumIndices(int numIndices)
    {
        _numIndices = numIndices;
    }

    public short[] getIndices()
    {
        return _indices;
    }

    public ShortBuffer getIndicesBuffer()
    {
    	// Wraps the array itself, so later changes to it show up in the returned buffer.
    	return ShortBuffer.wrap(_indices);
    }

    public void setIndices(short[] indices)
    {
        _indices = indices;
    }

    public Texture getTexture()
    {
        return _texture;
    }

    public void setTexture(Texture texture)
    {
        _texture = texture;
    }
}
