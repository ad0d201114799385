/*
 * Maps game-world coordinates into OpenGL coordinates and draws one frame of the battlefield.
 * Every coordinate conversion reads the static glBox rectangle, which is fixed from the surface's
 * aspect ratio when the class is first loaded, and getUnitDimensions derives the GL size of one
 * world unit from it. A World owns terrain, tracer and sky renderers. Its constructors also reset
 * shared renderer flags and the fire-stage zoom and pan, so each new world starts unzoomed and
 * centred.
 */
package lorrilin.game.world;

import java.util.Random;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.RenderInfo;
import lorrilin.game.rules.Constants;
import lorrilin.game.weapons.Shell;
import lorrilin.system.engine.MainProgram;

public class World {
    /**
     * Read once when the class is initialised, so glSurfaceView must already exist then and later
     * aspect changes are not picked up. Entries 1 and 3 bound the converted x, and entries 0 and 2
     * (±0.9) bound the converted y.
     */
    public static final float[] glBox = {
            -0.9f, -MainProgram.glSurfaceView.getAspectRatio() + 0.05f,
            +0.9f, +MainProgram.glSurfaceView.getAspectRatio() - 0.05f
    };

    private TerrainRenderer terrainRenderer;
    private TracerRenderer tracerRenderer;
    private SkyRenderer skyRenderer;

    public World(Terrain terrain,Random generator)
    {
        terrainRenderer =new TerrainRenderer(terrain);
        tracerRenderer=new TracerRenderer();
        skyRenderer=new SkyRenderer(generator, terrain.getTerrainType());
        TerrainRenderer.FBOset = false;
        TracerRenderer.FBOset=false;
        FireStageListener.ZOOM_VALUE = 1.0f;
        FireStageListener.MOVE_X = 0;
        FireStageListener.MOVE_Y = 0;
    }
    /**
     * Same as the other constructor but reuses the given SkyRenderer, so generator is not used
     * here.
     */
    public World(Terrain terrain,Random generator,SkyRenderer sr)
    {
        terrainRenderer =new TerrainRenderer(terrain);
        tracerRenderer=new TracerRenderer();
        skyRenderer=sr;
        TerrainRenderer.FBOset = false;
        TracerRenderer.FBOset=false;
        FireStageListener.ZOOM_VALUE = 1.0f;
        FireStageListener.MOVE_X = 0;
        FireStageListener.MOVE_Y = 0;
    }

    public int getSkyType()
    {
        return skyRenderer.getSkyType();
    }

    public static float[] WorldCoordsToGLCoords(int x, int y)
    {
        // The third element is a fixed z of -1 in all three overloads.
        float [] glCoords = {0,0,-1};

        // The float cast forces real division; without it, integer division would truncate any x
        // below TERRAIN_SIZE to 0. Example: y = TERRAIN_TOP/2 gives ry 0.5 and a GL y of -0.9 +
        // 1.8*0.5 = 0.
        float rx = x / (float)Constants.TERRAIN_SIZE;
        float ry = y / (float)Constants.TERRAIN_TOP;

        glCoords[0] = glBox[1] +(glBox[3] - glBox[1])*rx;
        glCoords[1] = glBox[0] +(glBox[2] - glBox[0])*ry;

        return glCoords;

    }
    public static float[] WorldCoordsToGLCoords(double x, double y)
    {
        float [] glCoords = {0,0,-1};
        float rx = (float)x / (float)Constants.TERRAIN_SIZE;
        float ry = (float)y / (float)Constants.TERRAIN_TOP;
        glCoords[0] = glBox[1] +(glBox[3] - glBox[1])*rx;
        glCoords[1] = glBox[0] +(glBox[2] - glBox[0])*ry;
        return glCoords;

    }
    public static float[] WorldCoordsToGLCoords(float x, float y)
    {
        float [] glCoords = {0,0,-1};
        float rx = x / (float)Constants.TERRAIN_SIZE;
        float ry = y / (float)Constants.TERRAIN_TOP;
        glCoords[0] = glBox[1] +(glBox[3] - glBox[1])*rx;
        glCoords[1] = glBox[0] +(glBox[2] - glBox[0])*ry;
        return glCoords;
    }

    /**
     * Returns the GL width and height of one world unit. It divides the span from the world origin
     * to (TERRAIN_SIZE, TERRAIN_TOP) by those same sizes, which reduces to
     * (glBox[3]-glBox[1])/TERRAIN_SIZE and 1.8/TERRAIN_TOP.
     */
    public static float[] getUnitDimensions()
    {
        float start_x = WorldCoordsToGLCoords(0,0)[0];
        float start_y = WorldCoordsToGLCoords(0,0)[1];

        float end_x = WorldCoordsToGLCoords(Constants.TERRAIN_SIZE,0)[0];
        float end_y = WorldCoordsToGLCoords(0,Constants.TERRAIN_TOP)[1];

        float adv_x = (end_x - start_x)/Constants.TERRAIN_SIZE;
        float adv_y = (end_y - start_y)/Constants.TERRAIN_TOP;

        return new float[] {adv_x,adv_y};

    }


    public void Draw(RenderInfo info,GL11 gl)
    {


        // Call order sets the layering: the sky is the backdrop, and tracer trails come next only
        // when the tracers setting is on.
        skyRenderer.Draw(gl);
        if(MainProgram.tracers)
            tracerRenderer.Draw(gl, info.GetShells());

        // Shields of ordinary tanks are drawn before the terrain and the tank bodies; IronDomeTank
        // instances get no shield pass.
        for(Tank t: info.GetTanks())
        {
            if (!(t instanceof IronDomeTank))
            {
                TankRenderer tr = new TankRenderer(t);
                tr.drawShield(gl);
            }
        }
        terrainRenderer.Draw(gl);
        // A new renderer is built for each tank on each frame; IronDomeTank uses its own renderer
        // subclass.
        for(Tank t: info.GetTanks())
        {
            if (t instanceof IronDomeTank)
            {
                TankRenderer tr = new IronDomeRenderer((IronDomeTank)t);
                tr.Draw(gl);
            }
            else
            {
                TankRenderer tr = new TankRenderer(t);
                tr.Draw(gl);
            }
        }
        for(Shell sh: info.GetShells())
        {
            sh.Draw(gl);
        }
        // At most one explosion is drawn, and it is drawn last.
        if(info.GetExplosion()!=null)
        {
            ExplosionRenderer er = new ExplosionRenderer(info.GetExplosion());
            er.Draw(gl);
        }

    }





}
