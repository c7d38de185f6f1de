package zzx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

/**
 * Real battles in the Robocode engine against sample robots, with the robot's painting on, as the
 * Paint button of its console turns it on. Ignohis is robot 0 in every battle.
 */
class IgnohisBattleTest {

	static RobocodeEngine engine;
	/** Ignohis south-west of sample.TrackFire, a still robot whose gun already faces it. */
	static List<ITurnSnapshot> duel;
	/** Ignohis facing the top wall, sample.SittingDuck straight behind it. */
	static List<ITurnSnapshot> duck;
	/** Ignohis against sample.Walls, which runs along the walls and fires back. */
	static List<ITurnSnapshot> walls;

	@BeforeAll
	static void fight() {
		engine = new RobocodeEngine(new File("."));
		duel = battle("sample.TrackFire", 2, new RobotSetup(300.0, 200.0, 0.0), new RobotSetup(500.0, 400.0, 225.0));
		duck = battle("sample.SittingDuck", 1, new RobotSetup(400.0, 450.0, 0.0), new RobotSetup(400.0, 150.0, 0.0));
		walls = battle("sample.Walls", 2, new RobotSetup(200.0, 300.0, 0.0), new RobotSetup(600.0, 300.0, 0.0));
	}

	@AfterAll
	static void close() {
		engine.close();
	}

	static List<ITurnSnapshot> battle(String enemy, int rounds, RobotSetup... setups) {
		RobotSpecification[] robots = engine.getLocalRepository("zzx.Ignohis*," + enemy);
		List<ITurnSnapshot> turns = new ArrayList<>();
		BattleAdaptor recorder = new BattleAdaptor() {
			@Override
			public void onTurnEnded(TurnEndedEvent event) {
				turns.add(event.getTurnSnapshot());
				if (!me(event.getTurnSnapshot()).isPaintEnabled()) {
					paintOn(event.getTurnSnapshot());
				}
			}
		};
		engine.addBattleListener(recorder);
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), rounds, 450, 0.1, 50, false, robots, setups), true);
		engine.removeBattleListener(recorder);
		return turns;
	}

	/** The engine's own IBattleManager.setPaintEnabled, reached through the engine's class loader. */
	static void paintOn(ITurnSnapshot turn) {
		try {
			ClassLoader engineLoader = turn.getClass().getClassLoader();
			Class<?> manager = engineLoader.loadClass("net.sf.robocode.battle.IBattleManager");
			Object battleManager = engineLoader.loadClass("net.sf.robocode.core.Container").getMethod("getComponent", Class.class).invoke(null, manager);
			manager.getMethod("setPaintEnabled", int.class, boolean.class).invoke(battleManager, 0, true);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What Ignohis drew in that turn, replayed by the engine onto an empty image in battle coordinates. */
	static BufferedImage painting(ITurnSnapshot turn) {
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
		IRobotSnapshot me = me(turn);
		try {
			Object calls = me.getClass().getMethod("getGraphicsCalls").invoke(me);
			Class<?> serialized = me.getClass().getClassLoader().loadClass("net.sf.robocode.robotpaint.Graphics2DSerialized");
			Object player = serialized.getConstructor().newInstance();
			serialized.getMethod("setPaintingEnabled", boolean.class).invoke(player, true);
			if (calls != null) {
				serialized.getMethod("processTo", Graphics2D.class, Object.class).invoke(player, image.createGraphics(), calls);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return image;
	}

	static IRobotSnapshot me(ITurnSnapshot turn) {
		return turn.getRobots()[0];
	}

	static IRobotSnapshot enemy(ITurnSnapshot turn) {
		return turn.getRobots()[1];
	}

	static boolean fighting(ITurnSnapshot turn) {
		return me(turn).getState() != RobotState.DEAD && enemy(turn).getState() != RobotState.DEAD;
	}

	/** Clockwise from north, as Robocode measures headings. */
	static double bearing(IRobotSnapshot from, IRobotSnapshot to) {
		return Math.atan2(to.getX() - from.getX(), to.getY() - from.getY());
	}

	static boolean onTarget(ITurnSnapshot turn) {
		return Math.abs(Utils.normalRelativeAngle(me(turn).getRadarHeading() - bearing(me(turn), enemy(turn)))) < Math.PI / 4;
	}

	static boolean drawn(BufferedImage image, double x, double y, Color color) {
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if (image.getRGB((int) x + dx, (int) y + dy) == color.getRGB()) {
					return true;
				}
			}
		}
		return false;
	}

	/** The radii, in whole pixels, of the red circles drawn around (x, y). */
	static List<Integer> circles(BufferedImage image, double x, double y) {
		List<Integer> radii = new ArrayList<>();
		for (int r = 12; r < 1000; r++) {
			int on = 0, inside = 0;
			for (int k = 0; k < 24; k++) {
				double px = x + r * Math.sin(k * Math.PI / 12), py = y + r * Math.cos(k * Math.PI / 12);
				if (px >= 1 && py >= 1 && px < image.getWidth() - 1 && py < image.getHeight() - 1) {
					inside++;
					on += drawn(image, px, py, Color.red) ? 1 : 0;
				}
			}
			if (inside >= 6 && on >= inside - 1 && (radii.isEmpty() || radii.get(radii.size() - 1) < r - 2)) {
				radii.add(r);
			}
		}
		return radii;
	}

	/** Bullets that first show in this turn, fired by the given robot. */
	static List<IBulletSnapshot> fired(ITurnSnapshot turn, int owner, Set<Integer> seen) {
		List<IBulletSnapshot> bullets = new ArrayList<>();
		for (IBulletSnapshot bullet : turn.getBullets()) {
			if (bullet.getOwnerIndex() == owner && seen.add(bullet.getBulletId())) {
				bullets.add(bullet);
			}
		}
		return bullets;
	}

	@Test
	void startsWithItsColoursAndSpinsTheRadarUntilItSeesTheEnemy() {
		assertEquals("zzx.Ignohis*", engine.getLocalRepository("zzx.Ignohis*")[0].getNameAndVersion());
		IRobotSnapshot me = me(duck.get(0));
		assertEquals("zzx.Ignohis*", me.getName());
		assertEquals(new Color(246, 243, 250).getRGB(), me.getBodyColor());
		assertEquals(new Color(194, 229, 25).getRGB(), me.getGunColor());
		assertEquals(Color.black.getRGB(), me.getRadarColor());
		// The target is straight behind: the radar sweeps 45 degrees a turn, and the fourth sweep finds it.
		for (int turn = 1; turn <= 4; turn++) {
			assertEquals(turn * Math.PI / 4, me(duck.get(turn - 1)).getRadarHeading(), 1e-9);
			assertEquals(0, me(duck.get(turn - 1)).getGunHeading(), 1e-9);
		}
		assertTrue(onTarget(duck.get(8)));
	}

	@Test
	void keepsTheRadarOnTheEnemyAndFiresLeadingShotsThatHit() {
		Set<Integer> seen = new HashSet<>(), hit = new HashSet<>();
		List<Integer> gaps = new ArrayList<>();
		int watched = 0, locked = 0, crossing = 0, led = 0, shots = 0, lastShot = 0;
		for (int i = 1; i < walls.size(); i++) {
			ITurnSnapshot before = walls.get(i - 1), turn = walls.get(i);
			if (turn.getRound() != before.getRound() || !fighting(turn)) {
				lastShot = 0;
				continue;
			}
			if (turn.getTurn() > 10) {
				watched++;
				locked += onTarget(turn) ? 1 : 0;
			}
			for (IBulletSnapshot bullet : fired(turn, 0, seen)) {
				// Robocode lowers the power of a shot to the energy left.
				assertEquals(Math.min(2.3, me(before).getEnergy()), bullet.getPower(), 1e-9);
				shots++;
				if (lastShot > 0) {
					gaps.add(turn.getTurn() - lastShot);
				}
				lastShot = turn.getTurn();
				double direct = bearing(me(before), enemy(before));
				double lateral = enemy(before).getVelocity() * Math.sin(enemy(before).getBodyHeading() - direct);
				if (Math.abs(lateral) > 3) {
					crossing++;
					led += Utils.normalRelativeAngle(bullet.getHeading() - direct) * lateral > 0 ? 1 : 0;
				}
			}
			for (IBulletSnapshot bullet : turn.getBullets()) {
				if (bullet.getOwnerIndex() == 0 && bullet.getState() == BulletState.HIT_VICTIM) {
					hit.add(bullet.getBulletId());
				}
			}
		}
		assertTrue(locked > watched * 0.95, locked + " of " + watched + " turns with the radar on the enemy");
		// A 2.3 shot heats the gun for 15 turns; it fires again as soon as the gun is cool.
		assertTrue(gaps.stream().filter(gap -> gap <= 16).count() > gaps.size() * 0.9, "turns between shots: " + gaps);
		assertTrue(crossing > 10 && led > crossing * 0.7, led + " of " + crossing + " shots at a crossing enemy led it");
		assertTrue(hit.size() > shots / 10, hit.size() + " of " + shots + " shots hit");
	}

	/** Where the firing spot of a wave of sample.TrackFire, which never moves, is drawn. */
	static boolean waveFrom(BufferedImage image, IRobotSnapshot enemy) {
		return drawn(image, enemy.getX() + 5, enemy.getY() + 5, Color.red);
	}

	static boolean blank(BufferedImage image) {
		return count(image, new Color(0, true)) == image.getWidth() * image.getHeight();
	}

	@Test
	void makesAWaveOfEachEnemyShotAndSurfsItUntilItHasPassed() {
		Set<Integer> seen = new HashSet<>();
		int firstShots = 0, reversals = 0, dropped = 0, lastWall = -10;
		boolean waves = false, waveBefore = false;
		for (int i = 1; i < duel.size() - 3; i++) {
			ITurnSnapshot before = duel.get(i - 1), turn = duel.get(i);
			if (turn.getRound() != before.getRound()) {
				firstShots += waves ? 1 : 0;
				waves = waveBefore = false;
			}
			if (!fighting(turn)) {
				continue;
			}
			BufferedImage image = painting(turn);
			boolean wave = waveFrom(image, enemy(turn));
			if (!waves && !fired(turn, 1, seen).isEmpty()) {
				// No wave before the first shot; its energy drop makes one within the next scans.
				assertTrue(!waveBefore);
				waves = wave || waveFrom(painting(duel.get(i + 1)), enemy(turn)) || waveFrom(painting(duel.get(i + 2)), enemy(turn));
				assertTrue(waves, "no wave after the shot at turn " + turn.getTurn());
			}
			lastWall = me(turn).getState() == RobotState.HIT_WALL ? i : lastWall;
			if (wave && i - lastWall > 5 && me(turn).getVelocity() * me(before).getVelocity() < -1e-6) {
				reversals++;
			}
			if (waveBefore && !wave && !blank(image)) {
				dropped++;
			}
			waveBefore = wave;
		}
		firstShots += waves ? 1 : 0;
		assertEquals(2, firstShots);
		assertTrue(reversals > 0, "it never turned back while surfing");
		assertTrue(dropped > 0, "its waves were never dropped");
	}

	static double distance(IRobotSnapshot from, IRobotSnapshot to) {
		return Math.hypot(to.getX() - from.getX(), to.getY() - from.getY());
	}

	@Test
	void eachOwnShotMakesAGunWaveThatPushesItAheadUntilTheWaveReachesTheEnemy() {
		int first = 0;
		while (fired(duck.get(first), 0, new HashSet<>()).isEmpty()) {
			assertEquals(0, me(duck.get(first)).getVelocity(), 1e-9);
			assertTrue(blank(painting(duck.get(first))));
			first++;
		}
		// The energy the shot cost makes a gun wave of speed 20 - 3 * 2.3 around where it stands.
		IRobotSnapshot spot = me(duck.get(first));
		assertEquals(13, circles(painting(duck.get(first)), spot.getX(), spot.getY()).get(0));
		// With no enemy wave, the gun wave drives it ahead (north) at full speed.
		assertEquals(8, me(duck.get(first + 10)).getVelocity(), 1e-9);
		assertTrue(me(duck.get(first + 10)).getY() > spot.getY() + 40);
		double widest = 0, reachThen = 0;
		boolean dropped = false;
		for (ITurnSnapshot turn : duck.subList(first + 1, first + 45)) {
			BufferedImage image = painting(turn);
			List<Integer> radii = circles(image, spot.getX(), spot.getY());
			double reach = distance(me(turn), enemy(turn)) - 36;
			for (int radius : radii) {
				assertTrue(radius < reach + 14, "gun wave of radius " + radius + " past the enemy at " + reach);
				reachThen = radius > widest ? reach : reachThen;
				widest = Math.max(widest, radius);
			}
			dropped |= radii.isEmpty() && !blank(image) && widest > 0;
		}
		assertTrue(dropped && widest > reachThen - 40, "gun wave dropped at " + widest + " with the enemy at " + reachThen);
	}

	@Test
	void turnsBackWhenItHitsAWall() {
		int hit = 0;
		while (me(duck.get(hit)).getState() != RobotState.HIT_WALL) {
			hit++;
		}
		// It ran north into the top wall; the next pushes drive it back south.
		assertTrue(me(duck.get(hit)).getY() > 580);
		assertTrue(me(duck.get(hit + 5)).getVelocity() < 0);
		assertTrue(me(duck.get(hit + 10)).getY() < me(duck.get(hit)).getY() - 20);
	}

	/** The angles of the lines "cyan bullet now at angle ..." that Ignohis printed in that turn. */
	static List<Double> learned(ITurnSnapshot turn) {
		List<Double> angles = new ArrayList<>();
		Matcher line = Pattern.compile("cyan bullet now at angle (\\S+)").matcher(me(turn).getOutputStreamSnapshot());
		while (line.find()) {
			angles.add(Double.parseDouble(line.group(1)));
		}
		return angles;
	}

	@Test
	void learnsTheEnemyGunAngleWhenHit() {
		Set<Integer> hits = new HashSet<>();
		int learnedAt = 0;
		for (int i = 0; i < duel.size() - 1; i++) {
			for (IBulletSnapshot bullet : duel.get(i).getBullets()) {
				if (bullet.getOwnerIndex() == 1 && bullet.getState() == BulletState.HIT_VICTIM && hits.add(bullet.getBulletId())) {
					String said = me(duel.get(i)).getOutputStreamSnapshot() + me(duel.get(i + 1)).getOutputStreamSnapshot();
					assertTrue(said.contains("cyan bullet now at angle ") || said.contains("ERROR: NO WAVES DETECTED"), said);
					learnedAt += learned(duel.get(i)).size() + learned(duel.get(i + 1)).size() > 0 ? 1 : 0;
				}
			}
		}
		assertTrue(learnedAt > 0, "hit " + hits.size() + " times, never learned");
	}

	@Test
	void paintsItsWavesTheirBulletsAndTheLearnedBullet() {
		// Its gun waves' circles are checked with the gun waves.
		int turn = 0;
		while (!waveFrom(painting(duel.get(turn)), enemy(duel.get(turn))) || blank(painting(duel.get(turn + 1)))) {
			turn++;
		}
		// Two turns into the enemy's first wave, before anything is learned.
		BufferedImage image = painting(duel.get(turn + 1));
		IRobotSnapshot enemy = enemy(duel.get(turn + 1));
		assertTrue(circles(image, enemy.getX(), enemy.getY()).size() > 0, "no enemy wave circle");
		assertTrue(count(image, Color.green) > 0, "no projected bullets");
		assertTrue(drawn(image, enemy.getX(), enemy.getY(), Color.cyan), "no cyan line from the learned bullet to the enemy");
		// Once a hit has taught it a gun angle, the learned bullet turns black.
		while (learned(duel.get(turn)).stream().allMatch(angle -> angle == 0)) {
			turn++;
		}
		do {
			image = painting(duel.get(++turn));
		} while (!waveFrom(image, enemy(duel.get(turn))));
		assertEquals(0, count(image, Color.cyan));
		assertTrue(drawn(image, enemy.getX(), enemy.getY(), Color.black), "the learned bullet's line is not black");
	}

	static int count(BufferedImage image, Color color) {
		int found = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				found += image.getRGB(x, y) == color.getRGB() ? 1 : 0;
			}
		}
		return found;
	}
}
