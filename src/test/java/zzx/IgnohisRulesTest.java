package zzx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		me.waveArray.add(wave);
		me.x = 400 + 200 * Math.sin(Math.toRadians(190));
		me.y = 500 + 200 * Math.cos(Math.toRadians(190));
		me.onHitByBullet(new HitByBulletEvent(0, null));
		assertEquals(Math.toRadians(10), Ignohis.learningAngle, 1e-9);
		assertTrue(me.printed.toString().startsWith("cyan bullet now at angle 0.174"));
		assertEquals(0, me.ahead);
	}
}
