package zzx;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/*
CLASSES:
    	Wave - create wavebullets
    	Gun  - generates waves according to the bullet power used to shoot you
*/



public class Ignohis extends AdvancedRobot {

		/**
		 * Always +1 or -1; it scales move distances and flips the heading used for wall smoothing.
		 */
		double moveDirection = 1;		
		double previousEnergy = 100;
	double myPreviousEnergy = 100;		     
		ArrayList<Wave> waveArray = new ArrayList<Wave>(); 
		ArrayList<Gun> gunArray = new ArrayList<Gun>(); 	
	   static double predictMoveAmount;
	  
	   double distanceToTravel = 0;
	   boolean wallRunning = false;
	   
	   static double learningAngle = 0;
    public void run() {
    	    // run starts every round, so this static value is reset at the start of each round.
    	    predictMoveAmount = 40;
    	setAdjustGunForRobotTurn(true); //to isolate the gun from the body
    
    setAdjustRadarForGunTurn(true); 
    
    
  
   
    
    setBodyColor(new Color(246, 243, 250));
    setGunColor(new Color(194, 229, 25));
    setRadarColor(Color.black);
    while (true) {
        turnRadarRight(360); //spin!
    }
}
    
    public void onScannedRobot(ScannedRobotEvent e) {
		doRadarAndGunAndTurning(e);
        checkIfEnemyFired(e);
        generateGunWaves(e);
        surfWaves(e);
        sortGunWaves(e);
    }
    

	  
	  
    public void doRadarAndGunAndTurning (ScannedRobotEvent e) {
           double radarTurn = Utils.normalRelativeAngle(e.getBearingRadians() + getHeadingRadians() - getRadarHeadingRadians());
        radarTurn += Math.signum(radarTurn) * Math.atan(getWidth() / e.getDistance());
            
            double absoluteBearing = e.getBearingRadians() + getHeadingRadians();
            double latVel = e.getVelocity() * Math.sin (e.getHeadingRadians() - absoluteBearing); //our lateral shooting routine
        	// latVel / 15 is a lead in radians; a lateral speed of 8 leads by about 0.53.
        	setTurnGunRightRadians(Utils.normalRelativeAngle(absoluteBearing - getGunHeadingRadians() + latVel/15)); //always be nearest to gun
        	// Multiplying by 4 overshoots the enemy, so the radar keeps sweeping across it.
        	setTurnRadarRightRadians(4*Utils.normalRelativeAngle(absoluteBearing - getRadarHeadingRadians()));
           	if (getGunHeat() == 0) {
          		fire(2.3);
        }
   }
	
	
    /**
     * Probes 200 px ahead inside a field shrunk by 20 on each side, and widens the turn by 0.1 rad
     * toward moveDirection until the probe lands inside.
     */
    public double getWallSmoothedTurn(double t) {
    	    double wSD = 20; //when is it necessary to do wall smoothing? easy - when your predicted wall coordinates are outside the field.
        double turn = t;
        double predictiveDistance = 200;
       
		    double ourHeading = getHeadingRadians();
			
		// With moveDirection -1 the robot drives backwards, so the probe has to point behind it.
		if(moveDirection==-1) ourHeading += Math.PI;
			
		Rectangle2D.Double bounds = new Rectangle2D.Double(wSD, wSD, getBattleFieldWidth() - 2*wSD, getBattleFieldHeight() - 2*wSD);

        while (true) {
	        double totalTurn = turn + ourHeading;
                // Headings are clockwise from north, so sin gives the x offset and cos gives the y
                // offset.
                double dXTravel = Math.sin(totalTurn) * predictiveDistance;
                double dYTravel = Math.cos(totalTurn) * predictiveDistance;
                double finishX = getX() + dXTravel;
                double finishY = getY() + dYTravel;
					 if (bounds.contains(finishX, finishY))
						 break;
                turn += 0.1*moveDirection;
        }
		return Utils.normalRelativeAngle(turn);
	}

	
	public void onHitWall(HitWallEvent e) {
        // Flipping the direction makes the next setAhead drive away from the wall.
        moveDirection *= -1;
	   } 
	    
	    
public void onHitByBullet(HitByBulletEvent e) { //has just been hit by a bullet!
		double nearestMiss = Double.POSITIVE_INFINITY;
		for (int i = 0; i < waveArray.size(); i++) {
			Wave w = waveArray.get(i);
			double enemyFireX = w.enemyX;
			double enemyFireY = w.enemyY;
			double myFireX = w.firePlaceX;
			double myFireY = w.firePlaceY;
			double currentX = getX();
			double currentY = getY();
			
			double vector1X = (enemyFireX - myFireX);
			double vector1Y = (enemyFireY - myFireY);
			double vector2X = (enemyFireX - currentX);
			double vector2Y = (enemyFireY - currentY);
			double vector1AngleFromNorth = Math.atan2(vector1X, vector1Y);
			double vector2AngleFromNorth = Math.atan2(vector2X, vector2Y);
			// The difference is not normalized and can fall anywhere in (-2π, 2π); it is
			// normalized where it is used in checkIfEnemyFired.
			double enemyGunAngle = vector2AngleFromNorth - vector1AngleFromNorth;
			// The wave whose radius is nearest our distance from its firing spot is the one that hit us.
			double miss = Math.abs(w.distanceFromOrigin - Math.hypot(vector2X, vector2Y));
			if (miss < nearestMiss) {
				nearestMiss = miss;
				learningAngle = enemyGunAngle;
			}
			out.println("cyan bullet now at angle " + learningAngle);
			
		}
	
			if (waveArray.size() == 0) { //if our waves have not been detected!!! or no waves detected
				out.println("ERROR: NO WAVES DETECTED");
				out.println("SOLUTION: WALL RUNNING ENABLED");
			
			wallRunning = true;	
			// Bearing is in degrees relative to our heading; turning by bearing - 90 puts the
			// shooter at our side.
			setTurnRight(e.getBearing() - 90);
			}
			else if (waveArray.size() > 0) {
				wallRunning = false;
			}
			if (wallRunning == true) {
				setAhead(400 * moveDirection); //wall running!
				double goalDirection = (e.getBearing() - 90 - 30 * moveDirection);
				// The goal is in degrees and must be converted, because getWallSmoothedTurn works
				// in radians.
				setTurnRightRadians(getWallSmoothedTurn(Math.toRadians((goalDirection))));
			}
				
	
		  }
	
	
	public double retrieveX(ScannedRobotEvent e) { //finds the absolute x-coordinate of enemy
    double edir = getHeadingRadians() + e.getBearingRadians();
    double X = getX() + Math.sin(edir) * e.getDistance();
    return X;
    
	}
	
	public double retrieveY(ScannedRobotEvent e) { //finds the absolute y-coordinate of enemy
		double edir = getHeadingRadians() + e.getBearingRadians();
		double Y = getY() + Math.cos(edir) * e.getDistance();
		return Y;
	}
	
	public void surfWaves(ScannedRobotEvent e) {
    for (int i = 0; i < waveArray.size(); i++) {
			Wave w = waveArray.get(i);
			w.paint();
			w.paintEnemyFirePosition();
			w.move();
			w.updateWaves(e);
			
			// Reacts only after the previous move has finished; with the enemy closer than 500 px
			// isClose is true at once.
			if (w.isClose(e) == true & getDistanceRemaining() == 0) {
	
			// Elapsed ticks times speed, plus one extra step; a wave fired 5 ticks ago at speed 14
			// gives 5 * 14 + 14 = 84.
			double radius = ((getTime() - w.startTime) * w.waveSpeed) + w.waveSpeed;	
			
			//project the direct, lateral and learned bullet positions on the wave
			Point2D.Double hotBullet = project(w.origin, radius, w.angle);
			Point2D.Double latBullet = project(w.origin, radius, w.angle + w.latVel);
			Point2D.Double learnBullet = project(w.origin, radius, w.learning);	
				
				
			// Each projected point is reduced to its distance from us, and the choices below compare
			// these distances.
			double hotBulletDistance = hotBullet.distance(getX(), getY());
			double latBulletDistance = latBullet.distance(getX(), getY());
			double learnBulletDistance = learnBullet.distance(getX(), getY());
				
				
		// Math.min(a, b) == a means a <= b, so with equal distances both this branch and the next
		// one run.
		if (Math.min(latBulletDistance, hotBulletDistance) == latBulletDistance) {	
			moveDirection*=-1;
			double goalDirection = (e.getBearing() - 90 - 30 * moveDirection);
			setTurnRightRadians(getWallSmoothedTurn(Math.toRadians((goalDirection))));
	
			}
			
		if (Math.min(latBulletDistance, hotBulletDistance) == hotBulletDistance) {	
						setAhead(100 * moveDirection);
						double goalDirection = (e.getBearing() - 90 - 30 * moveDirection);
						setTurnRightRadians(getWallSmoothedTurn(Math.toRadians((goalDirection))));
			}	
	
				
	// Turns back only from a learned bullet nearer than the direct one, and only if the lateral
	// check above has not already turned back in this tick.
	if (learnBulletDistance < hotBulletDistance && hotBulletDistance < latBulletDistance) {	
		moveDirection*=-1;
		double goalDirection = (e.getBearing() - 90 - 30 * moveDirection);
		setTurnRightRadians(getWallSmoothedTurn(Math.toRadians((goalDirection))));
	}
		if (Math.min(learnBulletDistance, hotBulletDistance) == hotBulletDistance) {	
					setAhead(30 * moveDirection);
		}
		

	
			// Stepping i back keeps the next wave from being skipped after removal.
			if (w.isPast(e)) {
		    waveArray.remove(w);
		    i--;
				}
			}
			



			
	}
}
	

	
	public void generateGunWaves(ScannedRobotEvent e) {
		// Any drop in our own energy of up to 3 counts, including drops caused by our own firing.
		double iShot = myPreviousEnergy - getEnergy();
		
		if (iShot > 0 && iShot <= Rules.MAX_BULLET_POWER) { //our energy dropped by a bullet-sized amount
			Gun g = new Gun(e);
			
			g.gunSpeed = 20 - (3 * iShot);
			
			double myAbsBearing = e.getBearingRadians() + getHeadingRadians();
			g.directGun = Utils.normalRelativeAngle (myAbsBearing + Math.PI);
			
			g.predictGun = (getVelocity() * Math.sin(getHeadingRadians() - g.directGun) / g.gunSpeed);
			
            g.middle = project(new Point2D.Double(retrieveX(e), retrieveY(e)), e.getDistance(), myAbsBearing);
            gunArray.add(g);
		}	
		
		myPreviousEnergy = getEnergy();

		
	}
	
	
	public void sortGunWaves (ScannedRobotEvent e) {
		for (int i = 0; i < gunArray.size(); i++) {
			Gun g = gunArray.get(i);
			g.moveGunWave();
			g.paintGunWave();
			g.gunUpdateWaves(e);
			
			// While no enemy bullet wave exists, every gun wave pushes us 99 px ahead each scan.
			if (waveArray.size() == 0) { //no bullet waves detected!
				setAhead(99 * moveDirection);
			}
			if (g.gunWavePast(e)) {
		    gunArray.remove(g);
		    i--;
			}
			
			
		}  
	
		
	}
	
	
	
	public void checkIfEnemyFired(ScannedRobotEvent e) {
		double changeInEnergy = previousEnergy - e.getEnergy(); //if difference in energy is between 0.1 to 3.0, fired.
		// Only drops inside the legal bullet power range count as shots; larger drops, such as
		// from collisions, create no wave.
		if (changeInEnergy >= Rules.MIN_BULLET_POWER && changeInEnergy <= Rules.MAX_BULLET_POWER) { //firing trigger
			 Wave w = new Wave(e, changeInEnergy);
            //first of all, store these in dummy variables, or wave infomation
            w.enemyX = retrieveX(e);
            w.enemyY = retrieveY(e);
            w.enemyVel = e.getVelocity();
            // This stores the sum of x and y, not a point.
            w.firePlace = getX() + getY();
			w.firePlaceX = getX();
			w.firePlaceY = getY();
            // Robocode bullet speed is 20 - 3 * power, so a drop of 2.0 gives 14 px per tick and a
            // drop of 3.0 gives 11.
            w.waveSpeed = 20 - (3 * changeInEnergy);
            w.bulletPower = 3;
            w.myVel = getVelocity();
            //how do i know what was their absolute bearing? very easy, i compare the angle obtained from their e.bearing to my own.
            double absBearing = e.getBearingRadians() + getHeadingRadians();
            w.startTime = getTime();
            w.angle = Utils.normalRelativeAngle (absBearing + Math.PI);
			w.angle2 = Utils.normalRelativeAngle (absBearing + Math.PI + 0.05);
			w.angle3 = Utils.normalRelativeAngle (absBearing + Math.PI + 0.1);
			w.angle4 = Utils.normalRelativeAngle (absBearing + Math.PI - 0.1);
			w.angle5 = Utils.normalRelativeAngle (absBearing + Math.PI - 0.05);
			
			w.learning = Utils.normalRelativeAngle (absBearing + Math.PI + learningAngle);
    	   	// Our sideways speed divided by wave speed gives an offset in radians; 8 px/tick
    	   	// across a speed 14 wave gives about 0.57.
    	   	w.latVel = (getVelocity() * Math.sin(getHeadingRadians() - w.angle) / w.waveSpeed);
			
			// latVel2 to latVel5 and angle2 to angle5 are only drawn in updateWaves; no movement
			// decision reads them.
			w.latVel2 = (getVelocity() * Math.sin(getHeadingRadians() - (w.angle + (-moveDirection * 10))) / w.waveSpeed);
			
			w.latVel3 = (getVelocity() * Math.sin(getHeadingRadians() - (w.angle + (-moveDirection * 5))) / w.waveSpeed);
			
			w.latVel4 = (getVelocity() * Math.sin(getHeadingRadians() - (w.angle + (-moveDirection * -10))) / w.waveSpeed);
			
			w.latVel5 = (getVelocity() * Math.sin(getHeadingRadians() - (w.angle + (-moveDirection * -5))) / w.waveSpeed);
			
    	   	// Projecting from our position along the bearing gives the enemy position at scan
    	   	// time.
    	   	w.origin = project(new Point2D.Double(getX(), getY()), e.getDistance(), absBearing);
            waveArray.add(w);
	
		}
		// Updated on every scan, so each check compares against the energy at the previous scan
		// only.
		previousEnergy = e.getEnergy();
		
	}
	
	
	/**
	 * For example, origin (100, 100), dist 50 and angle π/2 give (150, 100); angle 0 moves toward
	 * +y.
	 */
	public Point2D.Double project(Point2D.Double origin, double dist, double angle) {
		return new Point2D.Double(origin.x + dist * Math.sin(angle), origin.y + dist * Math.cos(angle));
	}
	
	
			
	
	
	public class Gun {
		
		double distanceFromMiddle = 0;
		double middleX;
		double middleY;
		
		Point2D.Double middle;
		double gunStartTime;
		double gunSpeed;
		double directGun;
		double predictGun; 
		
		public Gun (ScannedRobotEvent e) {
			
			// This also consumes the drop by resetting myPreviousEnergy; generateGunWaves then sets
			// gunSpeed to the same value.
			double changeEnergy = myPreviousEnergy - getEnergy();  
			myPreviousEnergy = getEnergy();
			
			gunSpeed = 20 - (3 * changeEnergy);
		
			middleX = getX();
			middleY = getY();
			
			
		}
		
		
	public void moveGunWave() { //to move gun waves
		distanceFromMiddle += gunSpeed;
	}
	
	
	public void paintGunWave() {
		
		 // drawOval takes the top-left corner and the diameter, hence the radius subtraction and
		 // the doubling.
		 double bottomX = middleX - distanceFromMiddle;
         double bottomY = middleY - distanceFromMiddle;
        
         Graphics g = getGraphics();
         g.setColor(Color.red);
         g.drawOval((int)bottomX, (int)bottomY, (int)(distanceFromMiddle * 2), (int)(distanceFromMiddle * 2));
         
         
        }
        
     
	public void gunUpdateWaves(ScannedRobotEvent e) {
			for (int i = 0; i < gunArray.size(); i++) {
	
	}
	}
	

		
		
	
	public boolean gunWavePast(ScannedRobotEvent e) {
    	    // 36 is the width of a robot in pixels, so the wave counts as past once it reaches our
    	    // edge.
    	    if (distanceFromMiddle >= e.getDistance() - 36) {
    		      return true;
    	        }
    	    return false;
      }
                                            
              	
	}

	
	
	public class Wave {
		double firePlace;
		double firePlaceX;
		double firePlaceY;
		double bulletPower;
		double enemyX;
		double enemyY;
		double myVel; //velocity of ourselves at the time of firing
		double enemyVel;
		double waveSpeed;
		double enemyPoint;
		double distanceFromOrigin = 0; //a distance variable for our paint method
		
		double originX;
		double originY;
		double startTime;
		double angle; //direct angle from the enemy to us at the time of firing
	 	double angle2; //for testing purposes (to test out their gun angle)
		double angle3; // for testing purposes (to test out their gun angle in a different direction)
	    double angle4; // for testing purposes (to test out their gun angle in a different direction)
		double angle5;// for testing purposes (to test out their gun angle in a different direction)
		double latVel; //lateral Velocity, used for scaling the velocity of our movement in comparison to the gun wave speed
		double latVel2;
		double latVel3;
		double latVel4;
		double latVel5;
		double learning;
		
		Point2D.Double origin; //origin of wave
	 
	 
		double velCount; //velocity counter
	
		public Wave(ScannedRobotEvent e, double firePower) {
			
			waveSpeed = 20 - (3 * firePower);
			
            enemyX = retrieveX(e);
            enemyY = retrieveY(e);
				originX = retrieveX(e);
	    originY = retrieveY(e);
            // This writes the outer previousEnergy, which checkIfEnemyFired overwrites again after
            // the wave is added.
            previousEnergy = e.getEnergy();
		}
		
		public void move() { //to move waves
			distanceFromOrigin += waveSpeed;
		}
			
			
		public void paint() {
		
			 double bottomX = originX - distanceFromOrigin;
	         double bottomY = originY - distanceFromOrigin;
	        
	         Graphics g = getGraphics();
	         g.setColor(Color.red);
	         g.drawOval((int)bottomX, (int)bottomY, (int)(distanceFromOrigin * 2), (int)(distanceFromOrigin * 2));
	         
	         
	        }
	        
	     
		/**
		 * Draws the same square once for every wave in the list.
		 */
		public void paintEnemyFirePosition() { // to mark the enemy's firing position
			for (int i = 0; i < waveArray.size(); i++) {
			
		         Graphics g = getGraphics();
		         g.setColor(Color.red);
		         g.fillRect ((int)enemyX,(int)enemyY, 10, 10);
			}
			}
			
			

				/**
				 * Walks the whole list rather than only this wave; because surfWaves calls it once
				 * per wave, every wave is drawn that many times each tick.
				 */
				public void updateWaves(ScannedRobotEvent e) {
					for (int i = 0; i < waveArray.size(); i++) {
						Wave w = waveArray.get(i);
   	    	    double radius = ( (getTime() - w.startTime) * w.waveSpeed) + w.waveSpeed;	
			
			Point2D.Double hotBullet = project(w.origin, radius, w.angle);
			Point2D.Double hotBullet2 = project(w.origin, radius, w.angle2); //used for testing
			Point2D.Double hotBullet3 = project(w.origin, radius, w.angle3); //used for testing
			Point2D.Double hotBullet4 = project(w.origin, radius, w.angle4); //used for testing
			Point2D.Double hotBullet5 = project(w.origin, radius, w.angle5); //used for testing
			Point2D.Double learnBullet = project(w.origin, radius, w.learning); //used to detect their angle by shooting a cyan bullet
			
			Point2D.Double latBullet = project(w.origin, radius, w.angle + w.latVel);
			Point2D.Double latBullet2 = project(w.origin, radius, w.angle + w.latVel2);
			Point2D.Double latBullet3 = project(w.origin, radius, w.angle + w.latVel3);
			Point2D.Double latBullet4 = project(w.origin, radius, w.angle + w.latVel4);
			Point2D.Double latBullet5 = project(w.origin, radius, w.angle + w.latVel5);
			
			Graphics g  = getGraphics();
			g.setColor(Color.red);
			g.fillOval((int)latBullet.x - 6, (int)latBullet.y- 6, 12, 12);
				
			g.setColor(Color.green);
			g.fillOval((int)latBullet2.x - 5, (int)latBullet2.y - 5, 10, 10);
			g.fillOval((int)latBullet3.x - 5, (int)latBullet3.y - 5, 10, 10);
				
			g.setColor(Color.green); 
			g.fillOval((int)latBullet4.x - 5, (int)latBullet4.y - 5, 10, 10);
			g.fillOval((int)latBullet5.x - 5, (int)latBullet5.y - 5, 10, 10);
			g.setColor(Color.red);
							
			g.fillOval((int)hotBullet.x - 6, (int)hotBullet.y- 6, 12, 12);
				
			g.setColor(Color.green);
			g.fillOval((int)hotBullet2.x - 5, (int)hotBullet2.y- 5, 10, 10);
			g.fillOval((int)hotBullet3.x - 5, (int)hotBullet3.y- 5, 10, 10);
				
			g.setColor(Color.green); 
			g.fillOval((int)hotBullet4.x - 5, (int)hotBullet4.y- 5, 10, 10);
			g.fillOval((int)hotBullet5.x - 5, (int)hotBullet5.y- 5, 10, 10);
				
			// learningAngle is static, so a value learned from a hit carries over to later rounds.
			if (learningAngle != 0) {
			    g.setColor(Color.black); //if not 0, their gun angle has been learned from a hit
			} else {
				g.setColor(Color.cyan);
			}
				g.drawOval((int)learnBullet.x - 6, (int)learnBullet.y - 6, 12, 12);
			    g.drawLine((int)learnBullet.x, (int)learnBullet.y, (int)w.enemyX, (int)w.enemyY);
		}
			}
	

    	 public boolean isClose(ScannedRobotEvent e) {
    		    if (distanceFromOrigin > e.getDistance() - 500) {
    			      return true;
    		        }
    		    return false;
    	      }

	 
    	 public boolean isPast(ScannedRobotEvent e) {
    	    if (distanceFromOrigin >= e.getDistance() - 36) {
    		      return true;
    	        }
    	    return false;
      }
                                            
              	
	}
}
