package zzx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;

/** The rules the battles rest on, with Ignohis placed by hand on an 800x600 field and no engine. */
class IgnohisRulesTest {

	/** Ignohis where the test puts it, keeping the last move and turn it orders instead of driving. */
	static class Placed extends Ignohis {
		double x, y, heading, ahead, turn;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();

		Placed(double x, double y, double heading) {
			this.x = x;
			this.y = y;
			this.heading = heading;
			out = new PrintStream(printed, true);
		}

		@Override public double getX() { return x; }
		@Override public double getY() { return y; }
		@Override public double getHeadingRadians() { return heading; }
		@Override public double getVelocity() { return 0; }
		@Override public long getTime() { return 0; }
		@Override public double getBattleFieldWidth() { return 800; }
		@Override public double getBattleFieldHeight() { return 600; }
		@Override public double getDistanceRemaining() { return 0; }
		@Override public Graphics2D getGraphics() { return new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB).createGraphics(); }
		@Override public void setAhead(double distance) { ahead = distance; }
		@Override public void setTurnRight(double degrees) { turn = Math.toRadians(degrees); }
		@Override public void setTurnRightRadians(double radians) { turn = radians; }
	}

	/** The enemy due north of us, 200 px away, with the given energy. */
	static ScannedRobotEvent scan(double energy) {
		return new ScannedRobotEvent("sample.TrackFire", energy, 0, 200, Math.PI, 0);
	}

	@Test
	void wallSmoothingTurnsUntilThe200PixelProbeIsInsideTheFieldLess20() {
		assertEquals(0.3, new Placed(400, 300, 0).getWallSmoothedTurn(0.3), 1e-9);
		// 80 px below the top wall, facing it: the probe lands inside once cos(turn) <= 0.4, at 1.2 in steps of 0.1.
		assertEquals(1.2, new Placed(400, 500, 0).getWallSmoothedTurn(0), 1e-9);
		// Backing towards the bottom wall, the probe points behind and the turn widens the other way.
		Placed backing = new Placed(400, 100, 0);
		backing.moveDirection = -1;
		assertEquals(-1.2, backing.getWallSmoothedTurn(0), 1e-9);
		// A goal of 290 degrees left is the same heading as 70 degrees right, the short way.
		assertEquals(Math.toRadians(70), new Placed(400, 300, 0).getWallSmoothedTurn(Math.toRadians(-290)), 1e-9);
	}

	@Test
	void onlyAnEnergyDropOfABulletsPowerSinceTheLastScanMakesAWave() {
		Placed me = new Placed(400, 300, 0);
		for (double energy : new double[] { 99.875, 98.875, 95.875 }) {
			me.checkIfEnemyFired(scan(energy));
		}
		assertEquals(3, me.waveArray.size());
		assertEquals(20 - 3 * 3, me.waveArray.get(2).waveSpeed, 1e-9);
		// Too small, too large, and a gain.
		for (double energy : new double[] { 95.8125, 92.3125, 98.3125 }) {
			me.checkIfEnemyFired(scan(energy));
		}
		assertEquals(3, me.waveArray.size());
	}

	@Test
	void aWaveIsPastOnceItIsWithinARobotWidthOfUs() {
		Ignohis.Wave wave = new Placed(400, 300, 0).new Wave(scan(100), 2);
		wave.distanceFromOrigin = 163.5;
		assertFalse(wave.isPast(scan(100)));
		wave.distanceFromOrigin = 164;
		assertTrue(wave.isPast(scan(100)));
	}

	@Test
	void hitWithNoWaveItRunsSideOnToTheShooterWithWallSmoothing() {
		Placed me = new Placed(400, 300, 0);
		me.onHitByBullet(new HitByBulletEvent(Math.toRadians(30), null));
		assertEquals("ERROR: NO WAVES DETECTED\nSOLUTION: WALL RUNNING ENABLED\n", me.printed.toString().replace(System.lineSeparator(), "\n"));
		assertEquals(400, me.ahead, 1e-9);
		assertEquals(Math.toRadians(30 - 90 - 30), me.turn, 1e-9);
	}

	@Test
	void learnsAPositiveAngleWhenHitClockwiseOfWhereTheWaveSawUs() {
		// The enemy at (400, 500) saw us due south, at (400, 300); the bullet hits 10 degrees clockwise of that, as it sees it.
		Placed me = new Placed(400, 300, 0);
		Ignohis.Wave wave = me.new Wave(scan(100), 2);
		wave.enemyX = 400;
		wave.enemyY = 500;
		wave.firePlaceX = 400;
		wave.firePlaceY = 300;
		wave.distanceFromOrigin = 182;
		me.waveArray.add(wave);
		// A newer wave, fired when we stood where we are now, is still far from us.
		Ignohis.Wave newer = me.new Wave(scan(100), 2);
		newer.distanceFromOrigin = 14;
		me.waveArray.add(newer);
		me.x = newer.firePlaceX = 400 + 200 * Math.sin(Math.toRadians(190));
		me.y = newer.firePlaceY = 500 + 200 * Math.cos(Math.toRadians(190));
		newer.enemyX = 400;
		newer.enemyY = 500;
		me.onHitByBullet(new HitByBulletEvent(0, null));
		assertEquals(Math.toRadians(10), Ignohis.learningAngle, 1e-9);
		assertTrue(me.printed.toString().startsWith("cyan bullet now at angle 0.174"));
		assertEquals(0, me.ahead);
	}

	/** Surfs a wave from the enemy due north at (400, 500), now 196 px out, with the lateral and learned bullets at these offsets. */
	static Placed surf(double x, double y, double lateral, double learned) {
		Placed me = new Placed(x, y, 0);
		Ignohis.Wave wave = me.new Wave(scan(100), 2);
		wave.origin = new Point2D.Double(400, 500);
		wave.startTime = -13;
		wave.angle = Math.PI;
		wave.latVel = lateral;
		wave.learning = Math.PI + learned;
		me.waveArray.add(wave);
		me.surfWaves(scan(100));
		return me;
	}

	@Test
	void surfingTurnsBackOnceFromTheProjectedBulletNearestToIt() {
		// The direct bullet lands at (400, 304), nearest to us: keep going.
		Placed me = surf(400, 302, -0.2, 0.25);
		assertEquals(1, me.moveDirection);
		assertEquals(30, me.ahead);
		// The lateral and learned bullets land by us and the direct one 40 px off: turn back, once.
		me = surf(440, 306, -0.2, -0.25);
		assertEquals(-1, me.moveDirection);
		assertEquals(0, me.ahead);
	}
}
