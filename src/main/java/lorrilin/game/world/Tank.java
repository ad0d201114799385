package lorrilin.game.world;

import lorrilin.game.gadgets.BiosteelArmor;
import lorrilin.game.gadgets.Magnet;
import lorrilin.game.game.GameSession;
import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.game.event.PlayerDamage;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Constants;
import lorrilin.game.weapons.Shell;

/**
 * A player's tank: position, turret angle, health (power), shot force, parachute falling and the
 * debris shown once destroyed. force is kept no higher than power.
 */
public class Tank
{
	private static final int REGENERATE_TURN_THRESHOLD = 1;
	private static final int REGENERATE_HEALTH_THRESHOLD = 700;
	private static final int REGENERATE_HEALTH_AMOUNT = 100;

	protected Position pos;
	protected GameSession game;
	protected Rotation turretRot;
	protected int power;
	protected int force;
	protected Player owner;
	protected Vector fallSpeed;
	protected double sitHeight;
	protected boolean falling;
	protected boolean parachuteOpen;
	protected int turnsWithoutDamage;
	protected TankDebris debris;

	protected boolean isInvisible;

	/**
	 * Vytvoří tank a pamatuje si jeho vlastníka
	 * Nastaví jeho pozici
	 * @param owner Vlastník tanku
	 * @param pos Startovní pozice tanku
	 * @param game GameSession combatu v rámci kterého se hraje
	 */
	public Tank  (Player owner, Position pos, GameSession game)
	{
		this.pos        = pos;
		this.game       = game;
		this.turretRot  = new Rotation(45);
		this.power      = 1000;
		this.force      = 500;
		this.owner      = owner;
		this.fallSpeed  = new Vector(0.0, 0.0);
		this.falling    = false;
		this.parachuteOpen = false;
		this.turnsWithoutDamage = 0;
		this.debris = null;
		this.isInvisible = false;

	}

	/**
	 * Testuje zda daný bod je uvnitř těla tanku
	 * @param    colpoint Bod, který se testuje
	 * @return   true = je uvnitř
	 * 			 false = je mimo
	 */
	public boolean CheckCollision(Position colpoint)
	{
		// Hit area is the upper half of a disc of radius 7 centred 2.333 below pos, the same
		// offset StartFall adds above the terrain. Points on the edge count as inside.
		return (!(colpoint.VectorTo(pos.Add(new Vector(0.0, -Constants.TANK_MASS_CENTER))).GetR()>Constants.TANK_RADIUS) &&
				!(colpoint.PosY()<pos.Add(new Vector(0.0, -Constants.TANK_MASS_CENTER)).PosY()));
	}

	/**
	 * Nastavuje GameSession v rámci které se přestřelka hraje
	 * @param game GameSession v rámci kterého se přestřelka hraje
	 */
	public void SetGame(GameSession game)
	{
		this.game=game;
	}

	/**
	 * @return Aktuální pozice tanku
	 */
	public Position GetPosition()
	{
		return pos;
	}

	/**
	 * Nastaví energii tanku
	 * @param power Nová energie tanku
	 */
	public void SetPower(int power)
	{
		this.power = power;
	}

	/**
	 * @return Otočení hlavně tanku
	 */
	public Rotation GetRotation()
	{
		return turretRot;
	}

	/**
	 * @return Zbývající počet bodů energie u tanku
	 */
	public int GetPower()
	{
		return power;
	}

	/**
	 * Ukončí tah tohoto tanku
	 */
	public void EndTurn(){
		if (game.GetCurrentPlayer() == owner){
			// Invisibility is cleared only when the current player owns this tank.
			isInvisible = false;
		}
	}

	/**
	 * Začne tah toho tanku
	 */
	public void StartTurn(){
		if (game.GetCurrentPlayer().GetTank() == this) {
			// Heals only after more than one undamaged turn and never past 700: power 650 gains
			// 50, power 500 gains 100. The counter is raised after this check, so the turn right
			// after a hit never heals.
			if (turnsWithoutDamage > REGENERATE_TURN_THRESHOLD && power < REGENERATE_HEALTH_THRESHOLD) {
				power += Math.min(REGENERATE_HEALTH_AMOUNT, REGENERATE_HEALTH_THRESHOLD - power);
			}

			turnsWithoutDamage++;
			
			// The armor heal runs on every one of the owner's turns, whatever the damage counter
			// says.
			if  (!GetOwner().GetItemByClass(BiosteelArmor.class).isEmpty())
				((BiosteelArmor) GetOwner().GetItemByClass(BiosteelArmor.class).get(0)).Heal(250);
		}
	}

	/**
	 * Zpracuje explozi tanku a následné padání trosek
	 *
	 * @param t  Terén nad kterým tank exploduje
	 * @return   true = trosky dopadly, exploze skončila
	 * 			 false = exploze ještě probíhá
	 */
	public boolean Explode(Terrain t)
	{
		boolean done = false;
		// The first call only creates the debris, which plays the explosion sound. Later calls
		// advance it until every particle is gone, so callers keep calling until true.
		if (debris == null) {
			//create explosion here.
			debris = new TankDebris(this);
		}
		else if (debris.IsCompleted()) {
			done = true;
		}
		else {
			debris.Process(t);
		}

		return done;
	}

	public TankDebris GetDebris() {
		return debris;
	}

	/**
	 * @return  true = je mrtev
	 *          false = žije
	 */
	public boolean IsDead()
	{
		return (power <= 0);
	}

	/**
	 * @return Sílu aktuálního výstřelu
	 */
	public int GetForce()
	{
		return force;
	}

	/**
	 * @return Počáteční rychlost střely (vektor)
	 */
	public Vector FireSpeed()
	{
		// Force 500 gives a launch speed of 2.5, full force 1000 gives 5.0.
		return new Vector(turretRot, (double) force/200.0);
	}

	/**
	 * @return Pozice odkud vychází střela
	 */
	public Position FirePosition()
	{
		// The shell starts 8 units along the barrel and 2 above the tank position.
		return GetPosition().Add(new Vector(GetRotation(), 8.0).Add(new Vector(0.0, 2.0)));
	}

	/**
	 * Ubere z tanku určitý počet power dle zadaného parametru
     * @param damage Parametr udává o kolik se power sníží (bere v úvahu zbroj)
     * @param shell Střela, která způsobila poškození
     */
	public void Damage(int damage, Shell shell)
	{
		// Stats count only hits by another player; self-damage still reduces power.
		if (GetOwner() != shell.GetOwner()) {
			GetOwner().GetRoundStats().AddDamageRecieved(damage);
			shell.GetOwner().GetRoundStats().AddDamageDealt(damage);
			shell.GetOwner().GetRoundStats().AddHit();
		}

		// Only a living tank loses power, so Lethal fires at most once per death.
		if (power > 0) {
			if (damage >= 1) {
				// The counter resets on the raw damage, even when armor absorbs all of it.
				turnsWithoutDamage = 0;
			}

			power -= owner.UseArmor(damage, shell); //check if owner has got armor
			if (power<0)
				power=0;

			// Keeps force no higher than the remaining power.
			if (force>power)
				force=power;

			if (power <= 0) {
				Lethal(shell.GetOwner());
			}
		}
		//the event is logged even if the tank was already destroyed
		game.LogEvent(new PlayerDamage(game.GetCurrentPlayer(), GetOwner(), shell.GetOwner(), damage));
	}

	/** Poškodí tank dle zadané rychlosti, která odpovídá rychlosti při dopadu
	 * Poškozuje tank v případě, že tank dopadne velkou rychlostí
     * @param speed Rychlost pádu nad bezpečnou hranicí (záporná)
     * @param responsible Hráč, který je za pád tanku zodpovědný
     */
	public void FallDamage(double speed, Player responsible)
	{
		// speed is only the part beyond the safe limit and is negative: -0.2 gives 60 damage. Zero
		// or positive speed does nothing.
		int damage = (int) (-speed*Constants.FALL_DAMAGE);
		if (damage > 0) {
			if (GetOwner() != responsible) {
				GetOwner().GetRoundStats().AddDamageRecieved(damage);
				responsible.GetRoundStats().AddDamageDealt(damage);
			}

			if (power>0) {
				turnsWithoutDamage = 0;
				
				power -= damage;
				if (power<0)
					power=0;

				if (force>power)
					force=power;

				if (power <= 0) {
					Lethal(responsible);
				}
			}
		}
	}

	/**
	 * Tato funkce se zavolá při smrtelném zranění, za které je odpovědný hráč responsible
	 * Pokud je odpovědný hráč vlastníkem tanku, započte se sebevražda
	 * V opačném případě dá skóre tomu co to udělal a ohlásí kdo to udělal.
	 * @param responsible Hráč, který ublížil tanku.
     */
	public void Lethal(Player responsible) {
		if (GetOwner() == responsible) {
			GetOwner().GetRoundStats().Suicide();
		} else {
			responsible.GetRoundStats().AddKill();
			game.reportKill(responsible, GetOwner());
		}
	}

	/**
	 * @return Vlastník tanku
     */
	public Player GetOwner()
	{
		return owner;
	}

	/**
	 * Nastaví otočení hlavně tanku ve stupních (omezeno na 0 až 180)
	 */
	public void SetRotation(int Degrees)
	{
		// Out-of-range angles are clamped, not rejected.
		if (Degrees < 0)
			turretRot = new Rotation(0);
		else if (Degrees > 180)
			turretRot = new Rotation(180);
		else
			turretRot = new Rotation(Degrees);
	}

	/**
	 * @param force Síla výstřelu (omezena na 0 až aktuální power)
	 */
	public void SetForce(int force)
	{
		// The upper bound is checked first; force ends in 0..power as long as power is not
		// negative.
		if (force>power)
			this.force=power;
		else if (force<0)
			this.force=0;
		else
			this.force=force;
	}

	/**
     * @return Zjistí zda je padák otevřený
     */
	public boolean IsParachuteOpen() { return parachuteOpen; }

	/**
     * Pokud je padák zavřený, pokusí se ho otevřít pomocí vlastníka
     * @return true = padák je otevřený
     */
	public boolean OpenParachute() {
		boolean opened = true;

		// An already open parachute returns true without calling owner.UseParachute again.
		if (!parachuteOpen) {
			if(!owner.UseParachute()) {
				opened = false;
			} else {
				parachuteOpen = true;
			}
		}

		return opened;
	}

	/**
	 * Spočítá výšku, na které tank sedí, a pokud je tank nad ní, začne padat
	 * @param terrain Terén nad kterým se padá
	 */
	public void StartFall(Terrain terrain) {
		// Seat height is the tallest terrain column within two of TerrainX, limited to columns
		// 0..479, plus 2.333. TerrainX itself must be a valid column, and Fall relies on this
		// value, so StartFall must run first.
		sitHeight = terrain.data.get(pos.TerrainX()).size()+Constants.TANK_MASS_CENTER;
		
		for (int i = 0; i <= 2; i ++) {
			if (pos.TerrainX() - i >= 0)
				sitHeight = Math.max(sitHeight, terrain.data.get(pos.TerrainX()-i).size()+Constants.TANK_MASS_CENTER);
			if (pos.TerrainX() + i < Constants.TERRAIN_SIZE)
				sitHeight = Math.max(sitHeight, terrain.data.get(pos.TerrainX()+i).size()+Constants.TANK_MASS_CENTER);
		}
		if (pos.PosY() > sitHeight)
			falling = true;
	}

	/**
     * Usadí tank na terén, bere v úvahu i sloupce terénu vlevo a vpravo od tanku
     * @param terrain Terén nad kterým se padá
     */
	public void VerifyHeight(Terrain terrain) {
		// Same seat height as StartFall, but the tank is moved straight onto it, up or down.
		sitHeight = terrain.data.get(pos.TerrainX()).size()+Constants.TANK_MASS_CENTER;

		for (int i = 0; i <= 2; i ++) {
			if (pos.TerrainX() - i >= 0)
				sitHeight = Math.max(sitHeight, terrain.data.get(pos.TerrainX()-i).size()+Constants.TANK_MASS_CENTER);
			if (pos.TerrainX() + i < Constants.TERRAIN_SIZE)
				sitHeight = Math.max(sitHeight, terrain.data.get(pos.TerrainX()+i).size()+Constants.TANK_MASS_CENTER);
		}

		pos  = new Position(pos.PosX(), sitHeight);
	}

	/**
	 * @return true = tank padá
	 */
	public boolean IsFalling()
	{
		return falling;
	}

	/**
	 * Zpracuje jeden krok pádu tanku
     * Nastavuje rychlost a polohu tanku v aktuálním kroku
     * @param terrain Terén nad kterým se padá
     * @param responsible Hráč který je odpovědný za pád tanku
     * @return True: Tank se zničil po dopadnutí
     */
	public boolean Fall(Terrain terrain, Player responsible)
	{
		boolean dead = false;

		if (falling) {
			if (parachuteOpen) {
				// An open parachute gives a constant SAFE_VECTOR descent.
				fallSpeed = Constants.SAFE_VECTOR;
			} else{
				if (power > 0 && fallSpeed.GetY() >= Constants.SAFE_SPEED){ //a living tank opens its parachute once the fall gets too fast
					fallSpeed=fallSpeed.Add(Constants.TANK_GRAVITY);
					// The parachute is tried on the step where speed first drops below -0.5.
					if (fallSpeed.GetY() < Constants.SAFE_SPEED && OpenParachute())
						fallSpeed = Constants.SAFE_VECTOR;
				} else {
					// A dead tank, or one already past -0.5 without an open parachute, keeps
					// accelerating.
					fallSpeed=fallSpeed.Add(Constants.TANK_GRAVITY);
				}
			}

			pos=pos.Add(fallSpeed);

			if (pos.PosY() <= sitHeight) {
				pos = new Position(pos.PosX(), sitHeight);
				// Only speed beyond -0.5 hurts: landing at -0.9 passes -0.4, which is 120 damage.
				if (fallSpeed.GetY() < Constants.SAFE_SPEED)
					FallDamage(fallSpeed.GetY()-Constants.SAFE_SPEED, responsible);
				fallSpeed = new Vector(0.0, 0.0);
				parachuteOpen = false;
				falling = false;


				// Death is reported only on the landing step.
				dead = IsDead();
			}
		}

		return dead;
	}

	/**
     * Aplikuje magnetizační efekt na danou střelu
     * @param shell Střela, na kterou bude magnet působit
     */
	public void ApplyMagnet(Shell shell) {
		// Acts only on other players' shells within 150 units, when GetLOSInfo from 7 above the
		// tank returns null and the 90-degree cosine check exceeds 0.5. game must be a
		// SingleplayerGame here or the cast throws ClassCastException.
		if (shell.GetOwner() != owner) {
			Magnet magnet = owner.GetMagnet();
			Vector distance = shell.VectorFrom(pos);
			if (magnet!=null) 
				if (!(distance.GetR() > 150.0)) 
					if (((SingleplayerGame)game).GetLOSInfo(pos.Add(new Vector(0, 7.0)), shell.GetPosition(), 5) == null) 
						if (distance.GetT().Cos(new Rotation(90)) > 0.5)
							shell.ApplyMagnet(distance.GetT(), magnet.GetForce(distance.GetR()), distance.GetR());
		}
	}

	/**
     * Použije na střelu štít vlastníka tanku
     * @param shell Střela dopadající na tank
     * @param modifier Modifikátor fyziky střely
     * @return Výsledek použití štítu vlastníkem
     */
	public boolean ApplyShield(Shell shell, PhysicsModifier modifier) { return owner.UseShield(shell, shell.VectorFrom(pos), modifier); }

	/**
     * Nastaví vlastníka daného tanku
     * @param owner Nový vlastník tanku
     */
	public void SetOwner(Player owner) { this.owner = owner; }

	/**
     * @return Počet kol od posledního zranění
     */
	public int GetTurnsWithoutDamage() { return turnsWithoutDamage; }

	/**
     * Funkcí lze manualně nastavit počet kol od posledního zranění tanku
     * @param twd Počet kol od posledního zranění
     */
	public void SetTurnsWithoutDamage(int twd) { turnsWithoutDamage = twd; }

	/**
     * Nastaví pozici tanku
     * @param pos Pozice na kterou se tank přesune
     */
	public void setPosition(Position pos) { this.pos = pos; }

	//invisibility is cleared when the owner's turn ends
	public void setInvisible(boolean b) {
		isInvisible = b;
	}

	public boolean getInvisible() {
		return isInvisible;
	}
}
