package lorrilin.system.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shared unit quad, the same as GLImage's: -1..1 in triangle-strip order at z=0, with v flipped so
 * a bitmap appears upright. Callers scale it by their half-extents and bind texture 0 for a plain
 * coloured box.
 */
public class GLEmptyQuad {

	public static final float[] vertices = new float[] {
			-1.0f, -1.0f, 0.0f,
			-1.0f,  1.0f, 0.0f,
			 1.0f, -1.0f, 0.0f,
			 1.0f,  1.0f, 0.0f
	};

	public static final FloatBuffer vertexBuffer;
	public static final FloatBuffer textureBuffer;

	static {
		float[] texture = new float[] {
				0.0f, 1.0f,
				0.0f, 0.0f,
				1.0f, 1.0f,
				1.0f, 0.0f
		};
		// GL pointer calls need direct buffers in native byte order, rewound to position 0.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		byteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuffer.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);
	}
}
