/*
 * Draws one tank with OpenGL ES 1.1 fixed-function calls. Once the tank is destroyed it draws a
 * cloud of debris particles in the owner's colour. Otherwise it draws the hull, a turret turned to
 * the tank's rotation, owner-coloured mask layers, and parachute and magnet overlays. A static
 * block reads the tank and muzzle bitmap sizes once to build texture-coordinate buffers that every
 * instance shares, so MainProgram.currentActivity must be set before this class loads. Each draw
 * method applies the FireStageListener pan and zoom, pushes a matrix per quad, and restores white
 * colour and client state before returning.
 */
package lorrilin.game.world;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.rules.Constants;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLEmptyQuad;
import lorrilin.system.opengl.GLRenderer;

public class TankRenderer implements Drawable {

	/**
	 * Unit quad from -1 to 1 in triangle-strip order, so scaling by dims gives a quad with
	 * half-width dims[0] and half-height dims[1].
	 */
	protected static float[] vertex = {
		-1.0f,   -1.0f,  0.0f,
		-1.0f,    1.0f,  0.0f,
		 1.0f,   -1.0f,  0.0f,
		 1.0f,    1.0f,  0.0f,

	};

	/**
	 * The 1f entries are overwritten in the static block so the quad samples only the bitmap's own
	 * region of the texture.
	 */
	protected static float[] tankTexture = {
        0f, 1f,
        0f, 0f,
        1f, 1f,
        1f, 0f,
	};
	
	protected static float[] muzzleTexture = {
        0f, 1f,
        0f, 0f,
        1f, 1f,
        1f, 0f,
	};


	protected static FloatBuffer tankTextureBuffer;
	protected static FloatBuffer muzzleTextureBuffer;
	protected static FloatBuffer vertexBuffer;
	
	static {

		// The bitmap is decoded only to read its size and is recycled right after; the texture
		// itself comes from the renderer.
		Bitmap bmp = BitmapFactory.decodeResource( MainProgram.currentActivity.getResources(), R.drawable.tank );
		
		int w = bmp.getWidth(), h = bmp.getHeight();
		
		bmp.recycle();
		
		// Indices 4 and 6 are the u=1 entries and 1 and 5 are the v=1 entries; for example, if
		// nextPowerOfTwo(100) returns 128, u max becomes 0.78125.
		tankTexture[4] = (float)w / (float)GLRenderer.nextPowerOfTwo( w );
		tankTexture[6] = (float)w / (float)GLRenderer.nextPowerOfTwo( w );
		
		tankTexture[1] = (float)h / (float)GLRenderer.nextPowerOfTwo( h );
		tankTexture[5] = (float)h / (float)GLRenderer.nextPowerOfTwo( h );
		
		// Direct native-order buffers are needed for glTexCoordPointer; position(0) rewinds after
		// put so GL reads from the first float.
		ByteBuffer bb = ByteBuffer.allocateDirect( tankTexture.length * 4 );//sizeof float
        bb.order( ByteOrder.nativeOrder() );
        tankTextureBuffer = bb.asFloatBuffer();
        tankTextureBuffer.put( tankTexture );
        ((Buffer) tankTextureBuffer).position( 0 );
        
		bmp = BitmapFactory.decodeResource( MainProgram.currentActivity.getResources(), R.drawable.turretmuzzle );
		
		w = bmp.getWidth();
		h = bmp.getHeight();
		
		bmp.recycle();
		
		muzzleTexture[4] = (float)w / (float)GLRenderer.nextPowerOfTwo( w );
		muzzleTexture[6] = (float)w / (float)GLRenderer.nextPowerOfTwo( w );
		
		muzzleTexture[1] = (float)h / (float)GLRenderer.nextPowerOfTwo( h );
		muzzleTexture[5] = (float)h / (float)GLRenderer.nextPowerOfTwo( h );
		
        bb = ByteBuffer.allocateDirect( muzzleTexture.length * 4 );//sizeof float
        bb.order( ByteOrder.nativeOrder() );
        muzzleTextureBuffer = bb.asFloatBuffer();
        muzzleTextureBuffer.put( muzzleTexture );
        ((Buffer) muzzleTextureBuffer).position( 0 );
        
        bb = ByteBuffer.allocateDirect( vertex.length * 4 );//sizeof float
        bb.order( ByteOrder.nativeOrder() );
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put( vertex );
        ((Buffer) vertexBuffer).position( 0 );
	}
	
	public TankRenderer( Tank t ) {

		tank = t;
	}
		
	protected Tank tank;

	@Override
	public boolean CheckBounds( float x, float y ) {

		return false;
	}

	@Override
	public void Draw( GL11 gl ) {

		// Debris wins over invisibility, and an invisible tank with no debris draws nothing.
		if ( tank.GetDebris() != null )
			DrawDebris( gl );

		else if (!tank.getInvisible())
			DrawTank( gl );
	}
	
	public void DrawDebris( GL11 gl ) {
		
		TankDebris td = tank.GetDebris();
		
		LinkedList<TankDebris.Particle> lst = td.particles;
		
		gl.glEnableClientState( GL11.GL_VERTEX_ARRAY );
		gl.glEnableClientState( GL11.GL_TEXTURE_COORD_ARRAY );
		
		gl.glPushMatrix();
		
		gl.glTranslatef( FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0.0f  );  
		gl.glScalef( FireStageListener.ZOOM_VALUE, FireStageListener.ZOOM_VALUE, 1 );
		
		float[]tc = tank.GetOwner().GetColor().asFloatArray(); 
		
		gl.glColor4f( tc[0] , tc[1], tc[2], tc[3] );
		
		for( TankDebris.Particle p : lst ) {

			// Texture 0 with the owner colour set above gives plain coloured squares, each drawn
			// with its own pushed matrix.
			gl.glBindTexture( GL11.GL_TEXTURE_2D, 0 );
			gl.glFrontFace( GL11.GL_CW );
			gl.glVertexPointer( 3, GL11.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer );
			gl.glTexCoordPointer( 2, GL11.GL_FLOAT, 0, GLEmptyQuad.textureBuffer );
			
			float pos[] = World.WorldCoordsToGLCoords( p.pos.GetX(), p.pos.GetY() );
			
			float[] dims = new float[] { 0.01f, 0.01f };
			
			gl.glPushMatrix();

			gl.glTranslatef(  pos[0], pos[1] + dims[1], -1.0f );
			gl.glScalef( dims[0], dims[1], 1 );
			gl.glDrawArrays( GL11.GL_TRIANGLE_STRIP, 0, vertex.length / 3 );
			gl.glPopMatrix();
		}

		// Resets the tint so later draws in the frame are not coloured by the owner.
		gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
		
		gl.glDisableClientState( GL11.GL_VERTEX_ARRAY );
		gl.glDisableClientState( GL11.GL_TEXTURE_COORD_ARRAY );
		
		gl.glPopMatrix();
	}

	public void DrawTank( GL11 gl ) {
		
		float rot = (float) tank.GetRotation().AsDegrees();
		
		gl.glEnableClientState( GL11.GL_VERTEX_ARRAY );
		gl.glEnableClientState( GL11.GL_TEXTURE_COORD_ARRAY );
		
		gl.glPushMatrix();

		gl.glTranslatef( FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0.0f  );  
		gl.glScalef( FireStageListener.ZOOM_VALUE, FireStageListener.ZOOM_VALUE, 1 );
		
		float[] unit = World.getUnitDimensions();
		
		float pos[] = World.WorldCoordsToGLCoords( tank.GetPosition().PosX(), tank.GetPosition().PosY() );
		
		// Moves the anchor from the mass centre down to the hull's base.
		pos[1] -= unit[1] * Constants.TANK_MASS_CENTER;

		gl.glBindTexture( GL11.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture( R.drawable.tank ) );
		gl.glFrontFace( GL11.GL_CW );
		gl.glVertexPointer( 3, GL11.GL_FLOAT, 0, vertexBuffer );
		gl.glTexCoordPointer( 2, GL11.GL_FLOAT, 0, tankTextureBuffer );
		
		// Hull half-extents are 7 units wide and 3.5 units tall.
		float[] dims = new float[] { unit[0] * 7, (float) (.5 * unit[1] * 7 ) };
		
		gl.glPushMatrix();

		// Shifting up by the half-height puts the quad's bottom edge on pos[1] instead of centring
		// it there.
		gl.glTranslatef(  pos[0], pos[1] + dims[1], -1.0f );
		gl.glScalef( dims[0], dims[1], 1 );
		
		// Past 90 degrees the hull is mirrored on x so it faces the side the turret points to.
		if (rot > 90)
			gl.glScalef( -1, 1, 1 );

		float[]tc = tank.GetOwner().GetColor().asFloatArray();
		
		gl.glDrawArrays( GL11.GL_TRIANGLE_STRIP, 0, vertex.length / 3 );
		
		//Mask tank

		gl.glBindTexture( GL11.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture( R.drawable.tankmask ) );
		gl.glFrontFace( GL11.GL_CW );
		gl.glVertexPointer( 3, GL11.GL_FLOAT, 0, vertexBuffer );
		gl.glTexCoordPointer( 2, GL11.GL_FLOAT, 0, tankTextureBuffer );
		// The mask reuses the hull's matrix, including any mirroring, and is the only hull layer
		// tinted with the owner colour.
		gl.glColor4f( tc[0] , tc[1], tc[2], tc[3] );
		
		gl.glDrawArrays( GL11.GL_TRIANGLE_STRIP, 0, vertex.length / 3 );
		
		gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
		
		gl.glPopMatrix();
		
		//Draw turret
		
		gl.glBindTexture( GL11.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture( R.drawable.turretmuzzle ) );
		gl.glFrontFace( GL11.GL_CW );
		gl.glVertexPointer( 3, GL11.GL_FLOAT, 0, vertexBuffer );
		gl.glTexCoordPointer( 2, GL11.GL_FLOAT, 0, muzzleTextureBuffer );
		
		// Both scale factors use unit[0], so the scale is uniform and the rotated sprite keeps its
		// shape.
		dims = new float[] { unit[0] * 8, unit[0] * 8 };
		
		gl.glPushMatrix();

		// The turret pivot sits 2 + 2.333 units above the base, in its own matrix that the hull
		// mirroring does not reach.
		gl.glTranslatef(  pos[0], pos[1] + 2f * unit[1] + unit[1] * 2.33333333333333333f, -1.0f );
		gl.glScalef( dims[0], dims[1], 1 );
		// At rot 90 the muzzle is drawn unrotated; at rot 0 it is turned 90 degrees clockwise.
		gl.glRotatef( 90.0f - rot, 0,0,-1 );
		
		gl.glDrawArrays( GL11.GL_TRIANGLE_STRIP, 0, vertex.length / 3 );
		
		//Draw turret mask
		
		gl.glBindTexture( GL11.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture( R.drawable.turretmuzzlemask ) );
		gl.glFrontFace( GL11.GL_CW );
		gl.glVertexPointer( 3, GL11.GL_FLOAT, 0, vertexBuffer );
		gl.glTexCoordPointer( 2, GL11.GL_FLOAT, 0, muzzleTextureBuffer );
		
		gl.glColor4f( tc[0] , tc[1], tc[2], tc[3] );
		
		gl.glDrawArrays( GL11.GL_TRIANGLE_STRIP, 0, vertex.length / 3 );
		
		gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
		gl.glPopMatrix();
		
		//Draw parachute
		
		if ( tank.IsParachuteOpen() ) {
			
			// Parachute size and offsets are fixed GL values, so unlike the hull they do not
			// follow the world unit size.
			dims = new float[] { 0.07f, 0.07f };
			
			gl.glBindTexture( GL11.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture( R.drawable.parachute ) );
			gl.glFrontFace( GL11.GL_CW );
			gl.glVertexPointer( 3, GL11.GL_FLOAT, 0, vertexBuffer );
			gl.glTexCoordPointer( 2, GL11.GL_FLOAT, 0, tankTextureBuffer );

			gl.glPushMatrix();
			gl.glTranslatef( pos[0] + 0.025f, pos[1] + 0.033f, -1 );
			gl.glScalef( dims[0], dims[1], 1 );
			gl.glDrawArrays( GL11.GL_TRIANGLE_STRIP, 0, vertex.length / 3 );
			gl.glPopMatrix();
		}

		if (tank.GetOwner().GetMagnet() != null) {
			
			dims = new float[] { unit[0] * 10, unit[1] * 10 };

			gl.glBindTexture( GL11.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture( R.drawable.magnet ) );
			gl.glFrontFace( GL11.GL_CW );
			gl.glVertexPointer( 3, GL11.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer );
			gl.glTexCoordPointer( 2, GL11.GL_FLOAT, 0, GLEmptyQuad.textureBuffer );

			gl.glPushMatrix();
			gl.glTranslatef( pos[0], pos[1] + .15f, -1 );
			gl.glScalef( dims[0], dims[1], 1 );
			// The magnet is drawn at half alpha in the owner colour over the tank.
			gl.glColor4f( tc[0] , tc[1], tc[2], 0.5f );
			gl.glDrawArrays( GL11.GL_TRIANGLE_STRIP, 0, GLEmptyQuad.vertices.length / 3 );
			gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
			gl.glPopMatrix();
		}

		gl.glDisableClientState( GL11.GL_VERTEX_ARRAY );
		gl.glDisableClientState( GL11.GL_TEXTURE_COORD_ARRAY );
		
		gl.glPopMatrix();
	}
	
	/**
	 * Draw does not call this method; it draws a translucent owner-coloured bubble of 25 units
	 * half-extent while the owner has shield charge left.
	 */
	public void drawShield( GL11 gl ) {

		if ( tank.IsDead() || tank.getInvisible() )
			return;
		
		float unit[] = World.getUnitDimensions();
		float m[] = World.WorldCoordsToGLCoords( tank.GetPosition().PosX(), tank.GetPosition().PosY() );
		
		gl.glEnableClientState( GL11.GL_VERTEX_ARRAY );
		gl.glEnableClientState( GL11.GL_TEXTURE_COORD_ARRAY );
		
		gl.glPushMatrix();
		
		gl.glTranslatef( FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0.0f  );  
		gl.glScalef( FireStageListener.ZOOM_VALUE, FireStageListener.ZOOM_VALUE, 1 );
		
		float[] tc = tank.GetOwner().GetColor().asFloatArray();
        
		// With no charge, only the state setup and the restore run.
		if ( tank.GetOwner().GetShieldCharge() > 0.0 ) {
			
			float[] dims = new float[] { unit[0] * 25, unit[1] * 25 };
			
			gl.glBindTexture( GL11.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture( R.drawable.detoshield ) );
			gl.glFrontFace( GL11.GL_CW );
			gl.glVertexPointer( 3, GL11.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer );
			gl.glTexCoordPointer( 2, GL11.GL_FLOAT, 0, GLEmptyQuad.textureBuffer );

			gl.glPushMatrix();
			gl.glTranslatef( m[0], m[1], -1 );
			gl.glScalef( dims[0], dims[1], 1 );

			gl.glColor4f( tc[0] , tc[1], tc[2], 0.2f );
			gl.glDrawArrays( GL11.GL_TRIANGLE_STRIP, 0, GLEmptyQuad.vertices.length / 3 );
			gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
			gl.glPopMatrix();
		}
		
		gl.glDisableClientState( GL11.GL_VERTEX_ARRAY );
		gl.glDisableClientState( GL11.GL_TEXTURE_COORD_ARRAY );
		
		gl.glPopMatrix();
	}
}
