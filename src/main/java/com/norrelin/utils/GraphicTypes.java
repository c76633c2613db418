package com.norrelin.utils;

public class GraphicTypes {

	/**
	 * Tolerance below which the ray direction counts as parallel to the triangle plane.
	 */
	private static float SMALL_NUM = 0.00000001f;

	/**
	 * Inner, non-static classes: instances need an enclosing GraphicTypes object, e.g. gt.new
	 * Point().
	 */
	public class Point {
		public float x, y, z;

		public Point() {
			this.x = 0.0f;
			this.y = 0.0f;
			this.z = 0.0f;
		}

		public Point(float X, float Y, float Z) {
			this.x = X;
			this.y = Y;
			this.z = Z;
		}

		/**
		 * Exact float comparison. On a mismatch it falls back to identity.
		 */
		@Override
		public boolean equals(Object o) {
			if( o instanceof Point ) {
				
				Point p = (Point) o;
				
				if( this.x == p.x &&
					this.y == p.y &&
					this.z == p.z ) {
					return true;
				}
			}

			return super.equals(o);
		}

		public Point add(Vector v) {
			return new Point(this.x + v.x, this.y + v.y, this.z + v.z);
		}

		public Point sub(Vector v) {
			return new Point(this.x - v.x, this.y - v.y, this.z - v.z);
		}

		public Vector sub(Point p) {
			return new Vector(this.x - p.x, this.y - p.y, this.z - p.z);
		}

		public float dot(Point p) {
			return (this.x * p.x + this.y * p.y + this.z * p.z);
		}

	}

	// Vector inherits all fields and methods of Point, plus operations defined
	// among vectors
	// and among vector and scalar.
	public class Vector extends Point {
		public Vector(float XYZ) {
			super(XYZ, XYZ, XYZ);
		}
		public Vector(float X, float Y, float Z) {
			super(X, Y, Z);
		}
		public Vector mul(float scalar) {
			return new Vector(this.x * scalar, this.y * scalar, this.z * scalar);
		}
		public Vector cross(Vector v) {
			return new Vector(this.y * v.z - this.z * v.y, this.z * v.x -
							  this.x * v.z, this.x * v.y - this.y * v.x);
		}
	}

	public class Ray {
		public Point P0, P1;
		public Ray(Point p) {
			this.P0 = new Point();
			this.P1 = p;
		}
		public Ray(Point p0, Point p1) {
			this.P0 = p0;
			this.P1 = p1;
		}
	}

	public class Triangle {
		// Vertex A, B, C
		public Point V0, V1, V2;

		public Triangle(Point v0, Point v1, Point v2) {
			this.V0 = v0;
			this.V1 = v1;
			this.V2 = v2;
		}

		public int intersectRay(Ray R, Point I) {

			Vector u = V1.sub(V0);
			Vector v = V2.sub(V0);
			Vector n = u.cross(v);
	
			// A zero normal means the three vertices are collinear or coincident.
			if (n.equals(new Vector(0.0f))) {
				return -1;
			}
	
			// ray direction vector
			Vector dir = R.P1.sub(R.P0);
			// vector from V0
			// to ray origin
			Vector w0 = R.P0.sub(V0);
			// r = a / b is the ray parameter at the plane: r = 0 at P0 and r = 1 at P1.
			float a = -n.dot(w0);
			float b = n.dot(dir);
	
			// parallel
			if(Math.abs(b) < SMALL_NUM) {       
				// perpendicular, SEGMENT lies in triangle plane
				if (a == 0) {     
					return 2;
				}
				// parallel, SEGMENT disjoint with plane
				else { 
					return 0; 
				}
			}
			// they are not parallel
			// compute intersect param
			float r = a / b;
			// ray goes away from triangle
			if (r < 0.0f) { 
				return 0; 
			}
			
			// for a segment, also test if (r > 1.0) => no intersect
	
			// intersect point of ray and plane			
			Point temp = R.P0.add(dir.mul(r));
			I.x = temp.x;
			I.y = temp.y;
			I.z = temp.z;
			
			
			// test I is inside T
			float    uu, uv, vv, wu, wv, D;
			uu = u.dot(u);
			uv = u.dot(v);
			vv = v.dot(v);
			Vector w = I.sub(V0);
			wu = w.dot(u);
			wv = w.dot(v);
			// D = uv² − uu·vv is never positive. It is zero only for the degenerate case already
			// rejected above.
			D = uv * uv - uu * vv;

			// get and test parametric coords
			float s, t;
			s = (uv * wv - vv * wu) / D;                
			if (s < 0.0 || s > 1.0) {
				// I is outside T
				return 0;
			}
			t = (uv * wu - uu * wv) / D;
			if (t < 0.0 || (s + t) > 1.0) {
				// I is outside T
				return 0;                   
			}

			return 1; // I is in T
		}
	}

	public class Quad {		
		// Vertex A, B, C, D
		public Point V0, V1, V2, V3;

		public Quad(Point v0, Point v1, Point v2, Point v3) {
			this.V0 = v0;
			this.V1 = v1;
			this.V2 = v2;
			this.V3 = v3;
		}

		/**
		 * Splits the quad along diagonal V0–V2, so the vertices must be in order around the quad.
		 * The second triangle is tried only on a 0 result; -1 and 2 are returned as they are.
		 */
		public int intersectRay(Ray R, Point I) {

			Triangle T1 = new Triangle(this.V0, this.V1, this.V2);
			int result = T1.intersectRay(R, I);

			if (result == 0) {
				Triangle T2 = new Triangle(this.V0, this.V2, this.V3);
				result = T2.intersectRay(R, I);
			}

			return result;
		}
	}

}
