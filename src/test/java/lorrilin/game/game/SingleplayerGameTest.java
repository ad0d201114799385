package lorrilin.game.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import lorrilin.game.gadgets.Armor;
import lorrilin.game.gadgets.BearskinArmor;
import lorrilin.game.gadgets.BiosteelArmor;
import lorrilin.game.gadgets.DetonationShield;
import lorrilin.game.gadgets.GravityShield;
import lorrilin.game.gadgets.IronDome;
import lorrilin.game.gadgets.Magnet;
import lorrilin.game.gadgets.Parachute;
import lorrilin.game.gadgets.PlateArmor;
import lorrilin.game.gadgets.ReflectorShield;
import lorrilin.game.game.event.NewTurn;
import lorrilin.game.game.event.PlayerDamage;
import lorrilin.game.game.event.TurnEnd;
import lorrilin.game.gamestate.FireStage;
import lorrilin.game.gamestate.GameState;
import lorrilin.game.gamestate.PhysicsStage;
import lorrilin.game.physics.Circle;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.EvyaAI;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Item;
import lorrilin.game.rules.Weapon;
import lorrilin.game.weapons.Chaos3MIRV5;
import lorrilin.game.weapons.Chaos5H;
import lorrilin.game.weapons.ClusterBomb;
import lorrilin.game.weapons.DiggerBomb;
import lorrilin.game.weapons.DirtBomb;
import lorrilin.game.weapons.Frag6R;
import lorrilin.game.weapons.Fuel;
import lorrilin.game.weapons.Interceptor;
import lorrilin.game.weapons.MIRV5H;
import lorrilin.game.weapons.MLRS;
import lorrilin.game.weapons.Missile;
import lorrilin.game.weapons.Mortar;
import lorrilin.game.weapons.Multi7;
import lorrilin.game.weapons.NukeLarge;
import lorrilin.game.weapons.NukeSmall;
import lorrilin.game.weapons.Rocket;
import lorrilin.game.weapons.Roller;
import lorrilin.game.weapons.RollerMIRV;
import lorrilin.game.weapons.Shell;
import lorrilin.game.weapons.Sniper;
import lorrilin.game.world.Explosion;
import lorrilin.game.world.IronDomeTank;
import lorrilin.game.world.Tank;
import lorrilin.game.world.Terrain;
import lorrilin.stubs.GLStandIn;
import lorrilin.stubs.Launcher;
import lorrilin.system.engine.GameLoop;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.GLColor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules a hot-seat game rests on, played on a SingleplayerGame beside a running device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SingleplayerGameTest {
    private Launcher.Device device;
    private Player a, b, c;
    private SingleplayerGame game;
    private final List<Shell> spawned = new ArrayList<>();
    private final List<Circle> blasts = new ArrayList<>();
    private final List<Explosion> explosions = new ArrayList<>();

    @Before
    public void start() throws Exception {
        device = new Launcher.Device("127.0.0.1", "255.0.0.0", s -> { });
        a = new Player("A", GLColor.RED);
        b = new Player("B", GLColor.BLUE);
        c = new Player("C", GLColor.GREEN);
        // Notes every shell the game is given and every blast it carves.
        game = new SingleplayerGame(Arrays.asList(a, b, c), 3) {
            @Override
            public void AddShell(Shell shell) {
                spawned.add(shell);
                super.AddShell(shell);
            }

            @Override
            public void TerrainExplosion(Circle area) {
                blasts.add(area);
                super.TerrainExplosion(area);
            }

            @Override
            public void StartExplosion(Explosion explosion) {
                explosions.add(explosion);
                super.StartExplosion(explosion);
            }
        };
        game.StartRound();
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    /** A flat terrain 100 high with the three tanks at x 100, 240 and 380. */
    private void flat() {
        int[] h = new int[480];
        Arrays.fill(h, 100);
        game.terrain = Terrain.fromIntArray(h, 0);
        game.lastTerrainSize = game.terrain.getSize();
        game.players.clear();
        game.players.addAll(Arrays.asList(a, b, c));
        int x = 100;
        for (Player p : game.players) {
            p.GetTank().setPosition(new Position(x, 100));
            p.GetTank().VerifyHeight(game.terrain);
            x += 140;
        }
    }

    /** Runs frames as PhysicsStage does until the turn ends. */
    private void play() {
        for (int i = 0; i < 60000 && !game.TurnEnded(); i++)
            game.GameFrame();
        assertTrue(game.TurnEnded());
    }

    private void fund(Player p, int money) {
        p.ImportParameters(money, p.GetTotalStats(), p.GetRoundStats(), p.GetCurrentWeapon(), 0);
    }

    @Test
    public void terrainExplosionCarvesACircleThatTheGroundThenFills() {
        flat();
        game.TerrainExplosion(new Circle(new Position(240.0, 100.0), 10));
        List<Integer> centre = game.terrain.data.get(240);
        assertEquals(100, centre.size());
        assertNull(centre.get(95));
        assertNotEquals(null, centre.get(89));
        assertEquals(Integer.valueOf(90), game.terrain.toUpdate.get(240));
        assertEquals(100, game.terrain.data.get(229).size());
        assertFalse(game.terrain.data.get(229).contains(null));
        assertTrue(game.terrain.data.get(232).contains(null));
        game.BeginGroundFall();
        for (int i = 0; i < 10000 && !game.terrain.Drop(); i++)
            ;
        assertEquals(90, game.terrain.data.get(240).size());
        assertEquals(100, game.terrain.data.get(200).size());
        // Ground growth (DirtBomb) fills only empty cells, up to the new top.
        game.TerrainGrowth(new lorrilin.game.physics.VerticalEllipse(new Position(100.0, 110.0), 10, 10));
        assertTrue(game.terrain.data.get(100).size() > 100);
    }

    @Test
    public void damageFallsWithDistanceAndArmourAbsorbsIt() {
        flat();
        Tank tb = b.GetTank(), tc = c.GetTank();
        Position at = tb.GetPosition();
        a.GetRoundStats().AddShot();
        // Full 300 within 7 of the tank's centre, half at 7 + radius/2, none past 7 + radius.
        shell(a, at.PosX(), at.PosY() - 2.3333333333333335).TankDamage(game, tb);
        assertEquals(700, tb.GetPower());
        shell(a, at.PosX() + 12, at.PosY() - 2.3333333333333335).TankDamage(game, tb);
        assertEquals(550, tb.GetPower());
        shell(a, at.PosX() + 18, at.PosY()).TankDamage(game, tb);
        assertEquals(550, tb.GetPower());
        assertEquals(450, a.GetRoundStats().DamageDealt(), 0);
        assertEquals(450, b.GetRoundStats().DamageRecieved(), 0);
        assertEquals(1, a.GetRoundStats().GetShotsHit());       // one hit per shot

        // Plate armour takes what it can hold; the rest goes through and the plate is gone.
        fund(c, 5000);
        c.Buy(new PlateArmor("100"));
        shell(a, tc.GetPosition().PosX(), tc.GetPosition().PosY()).TankDamage(game, tc);
        assertEquals(800, tc.GetPower());
        assertEquals(0, c.GetArmorValue());
        c.Buy(new PlateArmor("1500"));
        shell(a, tc.GetPosition().PosX(), tc.GetPosition().PosY()).TankDamage(game, tc);
        assertEquals(800, tc.GetPower());
        assertEquals(1200, c.GetArmorValue());

        // A lethal hit counts a kill for the shooter; one's own, a suicide without stats.
        tb.SetPower(100);
        shell(a, at.PosX(), at.PosY()).TankDamage(game, tb);
        assertTrue(tb.IsDead());
        assertEquals(1, a.GetRoundStats().Kills());
        Tank ta = a.GetTank();
        ta.SetPower(100);
        double dealt = a.GetRoundStats().DamageDealt();
        shell(a, ta.GetPosition().PosX(), ta.GetPosition().PosY()).TankDamage(game, ta);
        assertEquals(1, a.GetRoundStats().GetSuicides());
        assertEquals(dealt, a.GetRoundStats().DamageDealt(), 0);
    }

    @Test
    public void armourTakesOnlyTheShareThatAPenetratorLeavesIt() {
        Shell half = new Mortar.shell(a.GetTank()) {
            @Override
            public double ArmorPenetrator() {
                return 0.5;
            }
        };
        // 100 damage, half of it penetrating: 60 armour holds the other 50 and passes 50 on
        // (Bearskin first cuts the 100 to 50, so 25 and 25).
        fund(b, 100000);
        Object[][] armours = {{new PlateArmor("60"), 50, 10}, {new BiosteelArmor("60"), 50, 10},
            {new BearskinArmor("60"), 25, 35}};
        for (Object[] armour : armours) {
            b.Buy((Item) armour[0]);
            assertEquals(armour[1], b.UseArmor(100, half));
            assertEquals(armour[2], b.GetArmorValue());
            b.Sell(b.GetItemByClass(((Item) armour[0]).getClass()).get(0));
        }
        Armor plain = new Armor("60");
        assertEquals(50, plain.Damage(100, half));
        assertEquals(10, plain.GetCount());
    }

    private Mortar.shell shell(Player owner, double x, double y) {
        return new Mortar.shell(owner.GetTank()) {
            {
                position = new Position(x, y);
            }
        };
    }

    @Test
    public void incomeIsPaidFromTheRoundsStatsAtRoundEnd() {
        a.GetRoundStats().AddKill();
        a.GetRoundStats().AddKill();
        for (int i = 0; i < 5; i++) {
            a.GetRoundStats().AddShot();
            a.GetRoundStats().AddHit();
            a.GetRoundStats().AddHit();      // one hit per shot
        }
        a.GetRoundStats().AddDamageDealt(300);
        a.GetRoundStats().WinRound();
        b.GetRoundStats().Suicide();
        assertEquals(200 + 6000 + 100 + 210 + 200, a.CalculateIncome());
        assertFalse(game.EndRound());
        assertEquals(6710, a.GetMoney());
        assertEquals(5900, b.GetMoney());
        assertEquals(6000, c.GetMoney());
        assertEquals(0, a.GetRoundStats().Kills());
        assertEquals(2, a.GetTotalStats().Kills());
        assertEquals(6710, a.GetTotalStats().GetTotalEarned());
        assertFalse(game.EndRound());
        assertTrue(game.EndRound());         // the third of three rounds was the last
        assertEquals(6710 + 12000, a.GetMoney());
    }

    @Test
    public void buyAndSellPrices() {
        fund(a, 1000);
        assertFalse(a.CheckPrice(new Mortar()));             // free and not for sale
        assertEquals(200, a.GetPrice(new Missile()));        // 2 at 100
        a.Buy(new Missile());
        assertEquals(800, a.GetMoney());
        assertEquals(4, a.GetItemByClass(Missile.class).get(0).GetCount());
        Item missiles = a.GetItemByClass(Missile.class).get(0);
        a.Sell(missiles);                                    // one unit at half price
        assertEquals(850, a.GetMoney());
        assertEquals(3, missiles.GetCount());
        a.Buy(new NukeLarge());                              // more than is left
        assertFalse(a.CheckPrice(new NukeLarge()));
        assertEquals(850, a.GetMoney());
        a.Buy(new BearskinArmor("500"));
        assertEquals(350, a.GetMoney());
        assertEquals(0, a.GetPrice(new PlateArmor("1500")));  // one armour at a time
        a.Sell(a.GetItemByClass(BearskinArmor.class).get(0));
        assertEquals(600, a.GetMoney());
        assertTrue(a.GetItemByClass(BearskinArmor.class).isEmpty());
        a.SetWeapon((Weapon) missiles);
        for (int i = 0; i < 3; i++)
            a.Sell(missiles);
        assertTrue(a.GetItemByClass(Missile.class).isEmpty());
        assertTrue(a.GetCurrentWeapon() instanceof Mortar);
        assertEquals(750, a.GetMoney());
    }

    @Test
    public void theTurnPassesToTheNextLivingPlayer() {
        flat();
        game.lastTerrainSize = game.terrain.getSize();
        Tank tb = b.GetTank();
        b.SetTank(null);
        game.tanks.remove(tb);
        game.EndTurn();
        assertSame(c, game.GetCurrentPlayer());
        game.EndTurn();
        assertSame(a, game.GetCurrentPlayer());
        assertEquals(Arrays.asList(a, b, c), game.GetPlayerQueue());
        assertFalse(game.RoundEnded());
        c.SetTank(null);
        game.tanks.remove(game.tanks.stream().filter(t -> t.GetOwner() == c).findFirst().get());
        assertTrue(game.RoundEnded());
        game.tanks.add(new IronDomeTank(c, new Position(300, 100), game));  // a dome is no winner
        game.DecideWinner();
        assertSame(a, game.GetLastRoundWinner());
    }

    @Test
    public void evasionKitDrivesToItsTargetOnTheTerrain() {
        flat();
        Tank ta = a.GetTank();
        // Straight up heads left, as the target is set: 100 less, clamped to 15.
        a.SetWeapon((Weapon) a.GetItemByClass(Fuel.class).get(0));
        ta.SetRotation(90);
        game.Fire();
        play();
        assertEquals(15, ta.GetPosition().TerrainX());
        ta.setPosition(new Position(470, 100));
        ta.VerifyHeight(game.terrain);
        fund(a, 1000);
        a.Buy(new Fuel());
        a.SetWeapon((Weapon) a.GetItemByClass(Fuel.class).get(0));
        ta.SetRotation(30);                  // right, but the target is clamped behind the tank
        game.players.addFirst(game.players.removeLast());
        game.Fire();
        play();
        assertEquals(465, ta.GetPosition().TerrainX());
    }

    @Test
    public void theCpuShopsPastEightDefencesAndRepeatsAShotThatHit() {
        // Money for more draws than the eight defences on offer.
        EvyaAI ai = new EvyaAI(b, game);
        b.AttachAIBrain(ai);
        fund(b, 10000000);
        ai.ProcessInventory();
        assertTrue(b.GetMoney() < 600);
        // After two bracketing shots, a hit keeps both the force and the angle.
        flat();
        Tank t = b.GetTank();
        ai.ProcessTurn();
        ai.ProcessTurn();
        int angle = (int) t.GetRotation().AsDegrees(), force = t.GetForce();
        game.LogEvent(new NewTurn(b));
        game.LogEvent(new PlayerDamage(b, c, b, 100));
        game.LogEvent(new TurnEnd(b));
        for (int i = 0; i < 3; i++) {
            ai.ProcessTurn();
            assertEquals(angle, (int) t.GetRotation().AsDegrees());
            assertEquals(force, t.GetForce());
        }
    }

    private static int interceptors(Player p) {
        return p.GetItemByClass(Interceptor.class).stream().mapToInt(Item::GetCount).sum();
    }

    @Test
    public void everyShopWeaponFiresWithTheGadgetsInPlay() throws Exception {
        for (Player p : Arrays.asList(a, b, c)) {
            fund(p, 100000);
            for (Item g : new Item[] {new Parachute(), new PlateArmor("1500"), new Magnet(),
                    new IronDome(), new Interceptor(), new ReflectorShield()})
                if (p != a || g instanceof IronDome || g instanceof Interceptor)
                    p.Buy(g);
        }
        game.StartRound();
        assertEquals(4, game.GetTanks().size());     // the magnet excludes a dome
        assertTrue(game.GetTanks().stream().anyMatch(t -> t instanceof IronDomeTank));
        for (Item item : Item.SHOP) {
            if (!(item instanceof Weapon) || item instanceof Interceptor)
                continue;
            // Each weapon from A on the same flat ground, A's dome beside it, with a fixed draw.
            round();
            Tank dome = game.GetTanks().stream().filter(t -> t instanceof IronDomeTank).findFirst().get();
            dome.setPosition(new Position(75, 100));
            dome.VerifyHeight(game.terrain);
            SingleplayerGame.random = new Random(1);
            Item copy = item.getClass().newInstance();
            copy.Initialize(item.Serialize());
            aim((Weapon) copy, 60, 450);
            assertSame(item.getClass(), a.GetCurrentWeapon().getClass());
            Tank t = a.GetTank();
            int terrain = game.terrain.getSize(), interceptors = interceptors(a);
            Position from = t.GetPosition();
            if (item instanceof Rocket)     // its thrust and time limit count the game loop's ticks
                fireOnTheLoop(() -> { });
            else {
                game.Fire();
                play();
            }
            String what = item.GetName();
            if (item instanceof Fuel)
                assertNotEquals(what, from.TerrainX(), t.GetPosition().TerrainX());
            else if (item instanceof DirtBomb)
                assertTrue(what, game.terrain.getSize() > terrain);
            else    // it carved the ground, hit a tank or met the dome's interceptor
                assertTrue(what, terrain != game.terrain.getSize() || interceptors > interceptors(a)
                        || game.GetTanks().stream().anyMatch(x -> x.GetPower() < 1000 && !(x instanceof IronDomeTank)));
        }
    }

    /**
     * Fires on the game loop, one tick a frame as in the game, and steps the device, running
     * check under the state lock, until the turn's end brings a FireStage; then the state before.
     */
    private void fireOnTheLoop(Runnable check) {
        GameState before = MainProgram.gameLoop.getState();
        synchronized (GameLoop.stateLock) {
            game.Fire();
            MainProgram.gameLoop.ChangeState(new PhysicsStage(game));
        }
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && !(MainProgram.gameLoop.getState() instanceof FireStage); ) {
            device.step();
            synchronized (GameLoop.stateLock) {
                check.run();
            }
        }
        synchronized (GameLoop.stateLock) {
            assertTrue(MainProgram.gameLoop.getState() instanceof FireStage);
            MainProgram.gameLoop.ChangeState(before);
        }
    }

    /** A new round on flat() ground; A fires first. */
    private void round() {
        game.StartRound();
        flat();
    }

    /** A buys the weapon and fires it at the angle and force; frames run to the turn's end. */
    private void shoot(Weapon w, int angle, int force) {
        aim(w, angle, force);
        game.Fire();
        play();
    }

    private void aim(Weapon w, int angle, int force) {
        fund(a, 100000);
        a.Buy(w);
        a.SetWeapon((Weapon) a.GetItemByClass(w.getClass()).get(0));
        a.GetTank().SetRotation(angle);
        a.GetTank().SetForce(force);
        spawned.clear();
        blasts.clear();
    }

    private static double x(Circle c) {
        return c.GetPosition().PosX();
    }

    private static double y(Circle c) {
        return c.GetPosition().PosY();
    }

    @Test
    public void weaponsSplitRollDigAndThrustAsTheirClassesSay() throws Exception {
        // From A at 60 degrees and force 450 a plain shell lands at x 331 on the ground 100 high.
        // Shells the shot spawns in all (its own first) and the blasts they make.
        Object[][] shots = {{new MIRV5H(), 8, 7}, {new Chaos3MIRV5(), 16, 15}, {new ClusterBomb(), 81, 80},
            {new Frag6R(), 9, 9}, {new MLRS(), 10, 9}, {new Multi7(), 8, 7}, {new RollerMIRV(), 29, 14},
            {new Chaos5H(), 5, 5}, {new Sniper(), 4, 4}, {new Roller(), 2, 1}};
        for (Object[] shot : shots) {
            round();
            shoot((Weapon) shot[0], 60, 450);
            String what = ((Item) shot[0]).GetName();
            assertEquals(what, shot[1], spawned.size());
            assertEquals(what, shot[2], blasts.size());
            if (shot[0] instanceof MLRS)            // the strike falls from the peak near x 210
                assertTrue(blasts.stream().allMatch(c -> Math.abs(x(c) - 212) < 40));
            if (shot[0] instanceof RollerMIRV || shot[0] instanceof Roller)   // rolled on to C or the edge
                assertTrue(what, blasts.stream().allMatch(c -> x(c) > 365));
            if (shot[0] instanceof Sniper)          // each shell goes on deeper along the line
                for (int i = 1; i < 4; i++)
                    assertTrue(x(blasts.get(i)) > x(blasts.get(i - 1)) && y(blasts.get(i)) < y(blasts.get(i - 1)) - 5);
        }
        // A roller landing on a slope rolls down it and blasts at the bottom of the valley (x 300).
        round();
        for (int x = 250; x <= 350; x++)
            game.terrain.data.get(x).subList(100 - (50 - Math.abs(x - 300)) / 2, 100).clear();
        shoot(new Roller(), 60, 450);
        assertEquals(300, x(blasts.get(0)), 2);
        // A barrage aimed into a bank (its launcher in the ground) fires its 7 rockets, the first
        // blasting at the muzzle, and the turn ends.
        round();
        for (int x = 104; x <= 116; x++)
            game.terrain.data.get(x).addAll(game.terrain.data.get(x).subList(0, 10));
        shoot(new Multi7(), 0, 450);
        assertEquals(7, blasts.size());
        assertEquals(108, x(blasts.get(0)), 2);
        // The bunker bomb digs in before it blasts; the nukes blast 35 and 65 wide.
        round();
        shoot(new DiggerBomb(), 60, 450);
        assertTrue(y(blasts.get(0)) < 90);
        for (Weapon nuke : new Weapon[] {new NukeSmall(), new NukeLarge()}) {
            round();
            int before = game.terrain.getSize();
            shoot(nuke, 60, 450);
            double r = blasts.get(0).GetRadius();
            assertEquals(nuke instanceof NukeSmall ? 35 : 65, r, 0);
            assertTrue(before - game.terrain.getSize() > 1.4 * r * r);
        }
        // The rocket on the game loop, one tick a frame: thrust instead of gravity keeps it on the
        // barrel's line (mirrored by the ceiling) at a speed rising well past its launch speed 1.
        round();
        aim(new Rocket(), 60, 200);
        double[] top = {0};
        fireOnTheLoop(() -> {
            Shell rocket = spawned.get(0);
            if (game.GetShells().contains(rocket)) {
                top[0] = Math.max(top[0], rocket.GetVelocity().GetR());
                assertEquals(60, Math.abs(rocket.GetRotation().AsDegrees()), 1);
            }
        });
        assertTrue(top[0] > 3);
        assertEquals(1, blasts.size());
    }

    @Test
    public void shieldsMagnetAndIronDomeKeepADirectHitOff() {
        // A's missile at 60 degrees and force 350 hits B's tank square.
        round();
        shoot(new Missile(), 60, 350);
        assertTrue(b.GetTank().GetPower() < 450);
        fund(b, 100000);
        // Detonation: the missile blasts at the shield's edge, 25 off, and drains its 550.
        b.Buy(new DetonationShield());
        round();
        shoot(new Missile(), 60, 350);
        assertEquals(1000, b.GetTank().GetPower());
        assertEquals(1450, b.GetShieldEnergy());
        assertEquals(25, blasts.get(0).GetPosition().VectorTo(b.GetTank().GetPosition()).GetR(), 3);
        // Reflector: the missile goes back the way it came, draining the shield by its speed.
        b.Sell(b.GetShield());
        b.Buy(new ReflectorShield());
        round();
        shoot(new Missile(), 60, 350);
        assertEquals(1000, b.GetTank().GetPower());
        assertTrue(b.GetShieldEnergy() < 14000);
        assertTrue(x(blasts.get(0)) < 200);
        // Gravity: the missile entering the shield turns, slows to half and falls at half gravity.
        b.Sell(b.GetShield());
        b.Buy(new GravityShield());
        round();
        aim(new Missile(), 60, 350);
        game.Fire();
        Shell m = spawned.get(0);
        List<Vector> v = new ArrayList<>();
        while (!game.TurnEnded()) {
            if (game.GetShells().contains(m))
                v.add(m.GetVelocity());
            game.GameFrame();
        }
        int k = 1;
        while (v.get(k).GetR() > 0.6 * v.get(k - 1).GetR())
            k++;
        assertEquals(0.5, v.get(k).GetR() / v.get(k - 1).GetR(), 0.02);
        assertTrue(Math.abs(v.get(k).GetT().AsDegrees() - v.get(k - 1).GetT().AsDegrees()) > 2);
        assertEquals(-0.01, v.get(k + 2).GetY() - v.get(k + 1).GetY(), 0.0005);
        // Magnet: the missile is pushed off and lands far from B.
        b.Sell(b.GetShield());
        b.Buy(new Magnet());
        round();
        shoot(new Missile(), 60, 350);
        assertEquals(1000, b.GetTank().GetPower());
        assertTrue(Math.abs(x(blasts.get(0)) - 240) > 60);
        // Iron Dome: its own tank beside B fires an interceptor that meets the shell in the air;
        // a bunker bomb met there blasts at once, a frag carrier scatters its 8 bomblets.
        b.Sell(b.GetMagnet());
        b.Buy(new IronDome());
        b.Buy(new Interceptor());
        b.Buy(new Interceptor());
        int fired = 0;
        for (Weapon w : new Weapon[] {new Missile(), new DiggerBomb(), new Frag6R()}) {
            round();
            Tank dome = game.GetTanks().stream().filter(t -> t instanceof IronDomeTank).findFirst().get();
            dome.setPosition(new Position(265, 100));
            dome.VerifyHeight(game.terrain);
            shoot(w, 60, 350);
            assertTrue(spawned.get(1) instanceof Interceptor.SeekerMissile);
            assertTrue(y(blasts.get(0)) > 130);
            fired += spawned.stream().filter(s -> s instanceof Interceptor.SeekerMissile).count();
            if (w instanceof Frag6R)
                assertEquals(8, spawned.stream().filter(s -> s.getClass().getSimpleName().equals("FragShell")).count());
            else
                assertEquals(1000, b.GetTank().GetPower());
        }
        assertEquals(10 - fired, interceptors(b));
        // The dome's last interceptor leaves B's own selected weapon as it was.
        while (interceptors(b) > 1)
            b.Sell(b.GetItemByClass(Interceptor.class).get(0));
        b.Buy(new Missile());
        round();
        b.SetWeapon((Weapon) b.GetItemByClass(Missile.class).get(0));
        Tank dome = game.GetTanks().stream().filter(t -> t instanceof IronDomeTank).findFirst().get();
        dome.setPosition(new Position(265, 100));
        dome.VerifyHeight(game.terrain);
        shoot(new Missile(), 60, 350);
        assertEquals(0, interceptors(b));
        assertTrue(b.GetCurrentWeapon() instanceof Missile);
        // A hit that leaves the dome less power than its force brings the force down to it.
        dome.Damage(1300, null);
        assertEquals(200, dome.GetForce());
    }

    @Test
    public void aBunkerShellInItsOwnerARefractionAndATanklessPlayersStage() {
        // Digging into its owner's tank, the bunker shell blasts once.
        round();
        Shell dig = new DiggerBomb.DiggerShell(a.GetTank()) {
            {
                position = a.GetTank().GetPosition();
                spawnProtection = 0;
            }
        };
        dig.Explode(game);
        assertEquals(1, explosions.size());
        // A shell entering 25 degrees off the shield's normal leaves it asin(2 sin 25) = 57.7 off.
        Shell in = new Mortar.shell(a.GetTank()) {
            {
                speed = new Vector(new Rotation(-65), 2);
            }
        };
        in.ApplyGravityShield(new Vector(new Rotation(90), 20));
        assertEquals(-90 + 57.7, in.GetVelocity().GetT().AsDegrees(), 0.1);
        // A stage built while the current human has no tank draws without power and angle.
        a.SetTank(null);
        new PhysicsStage(game).Draw(GLStandIn.create());
    }

    @Test
    public void armourTakesADirectHitAndTheParachuteTheFall() {
        // The missile's 550 lands on B, whose tank then falls into the crater.
        round();
        shoot(new Missile(), 60, 350);
        assertTrue(b.GetTank().GetPower() < 450);
        fund(b, 100000);
        b.Buy(new Parachute());
        round();
        shoot(new Missile(), 60, 350);
        assertEquals(450, b.GetTank().GetPower());
        assertEquals(2, b.GetItemByClass(Parachute.class).get(0).GetCount());
        // Plate holds all 550; Bearskin first takes 200 off; BioSteel regrows 250 as B's turn starts.
        Object[][] armours = {{new PlateArmor("1500"), 950}, {new BearskinArmor("1000"), 650},
            {new BiosteelArmor("1000"), 700}};
        for (Object[] armour : armours) {
            for (Item old : b.GetInventory())
                if (old.getClass().getSimpleName().endsWith("Armor"))
                    b.Sell(old);
            b.Buy((Item) armour[0]);
            b.Buy(new Parachute());
            round();
            shoot(new Missile(), 60, 350);
            assertSame(b, game.GetCurrentPlayer());
            assertEquals(1000, b.GetTank().GetPower());
            assertEquals(armour[1], b.GetArmorValue());
        }
    }
}
