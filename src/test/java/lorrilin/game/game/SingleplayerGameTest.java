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

import lorrilin.game.gadgets.BearskinArmor;
import lorrilin.game.gadgets.IronDome;
import lorrilin.game.gadgets.Magnet;
import lorrilin.game.gadgets.Parachute;
import lorrilin.game.gadgets.PlateArmor;
import lorrilin.game.gadgets.ReflectorShield;
import lorrilin.game.physics.Circle;
import lorrilin.game.physics.Position;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Item;
import lorrilin.game.rules.Weapon;
import lorrilin.game.weapons.DirtBomb;
import lorrilin.game.weapons.Fuel;
import lorrilin.game.weapons.Interceptor;
import lorrilin.game.weapons.Missile;
import lorrilin.game.weapons.Mortar;
import lorrilin.game.weapons.NukeLarge;
import lorrilin.game.world.IronDomeTank;
import lorrilin.game.world.Tank;
import lorrilin.game.world.Terrain;
import lorrilin.stubs.Launcher;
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

    @Before
    public void start() throws Exception {
        device = new Launcher.Device("127.0.0.1", "255.0.0.0", s -> { });
        a = new Player("A", GLColor.RED);
        b = new Player("B", GLColor.BLUE);
        c = new Player("C", GLColor.GREEN);
        game = new SingleplayerGame(Arrays.asList(a, b, c), 3);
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
            if (game.RoundEnded())
                game.StartRound();
            Player p = game.GetCurrentPlayer();
            Item copy = item.getClass().newInstance();
            copy.Initialize(item.Serialize());
            fund(p, 100000);
            p.Buy(copy);
            p.SetWeapon((Weapon) p.GetItemByClass(item.getClass()).get(0));
            assertSame(item.getClass(), p.GetCurrentWeapon().getClass());
            Tank t = p.GetTank();
            t.SetRotation(t.GetPosition().TerrainX() < 240 ? 60 : 120);
            t.SetForce(450);
            int terrain = game.terrain.getSize(), interceptors = interceptors(a);
            Position from = t.GetPosition();
            game.Fire();
            play();
            String what = item.GetName();
            if (item instanceof Fuel)
                assertNotEquals(what, from.TerrainX(), t.GetPosition().TerrainX());
            else if (item instanceof DirtBomb)
                assertTrue(what, game.terrain.getSize() > terrain);
            else    // it carved the ground, hit a tank or met the dome's interceptor
                assertTrue(what, terrain != game.terrain.getSize() || interceptors > interceptors(a)
                        || game.GetTanks().stream().anyMatch(x -> x.GetPower() < 1000 && !(x instanceof IronDomeTank)));
            for (Tank each : new ArrayList<>(game.GetTanks()))
                if (!(each instanceof IronDomeTank))
                    each.SetPower(1000);
        }
    }
}
