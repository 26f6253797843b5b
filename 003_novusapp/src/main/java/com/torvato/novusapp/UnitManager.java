/*
 * Manages a fixed pool of up to 32 units, each stored as a row of ints with position and speed in
 * 16.16 fixed point. The spawn methods pick ground or sky positions by scanning terrain columns
 * and rejecting spots near targets held in NovusCanvas.inputState. They then claim the first free
 * slot. Each updateUnits call advances every live unit one step: gravity, collision through
 * battleUnit.findPath, removal below waterLevel, and a per-state, per-type machine of triggers and
 * death timers. drawUnits renders the pool, while damageAround and the timers free slots and call
 * onUnitKilled for effects. Loop indices and distances are instance fields shared between methods.
 */
package com.torvato.novusapp;

public final class UnitManager
{
	final int MAX_UNITS = 32;
	/**
	 * Each unit row holds 13 ints addressed by the index constants X through EXTRA3. X, Y, SPEED_X
	 * and SPEED_Y are 16.16 fixed point, so a pixel value p is stored as p << 16 and read back
	 * with >> 16.
	 */
	final int UNIT_INFO_LEN = 13;
	
	final int X = 0;
	final int Y = 1;
	final int STATE = 2;
	final int ANIM = 3;
	final int SPEED_X = 4;
	final int SPEED_Y = 5;
	final int ANIM_DIR = 6;
	final int TYPE = 7;
	final int HEALTH = 8;
	final int TARGET_BUILDING = 9;
	/**
	 * EXTRA1 is the effect timer while a unit is exploding. EXTRA2 receives the packed hitIndex of
	 * the target that set the unit off. EXTRA3 is the countdown that placeUnit sets to 100 before
	 * a type-6 unit can trigger.
	 */
	final int EXTRA1 = 10;
	final int EXTRA2 = 11;
	final int EXTRA3 = 12;
	
	/**
	 * reset clears unitCounts rows 0 through UNIT_TYPES, which is eleven rows covering type codes
	 * 0 to 10, while the table itself has 16 rows.
	 */
	final int UNIT_TYPES = 10;
	
	// unit states
	final int INVALID = 0;
	/**
	 * updateUnits switches on the literal values 1, 2 and 3 rather than these names, and the type
	 * switches also use literal codes, so renumbering a constant means changing those case labels
	 * too.
	 */
	final int NORMAL = 1;
	final int EXPLODING = 2;
	final int FALLING = 3;
	
	// unit types
	final int GROUNDER = 1;
	final int JUMPER = 2;
	final int NME_BLASTER = 4;
	final int SAVEABLE_HUMAN = 5;
	final int FLYING = 7;
	final int MECH = 8;
	final int NME_BOSS = 9;
	
	// per-unit data, indexed by the constants above
	int[][] units;
	
	// stats per type
	// 0: alive, 1: dead, 2: used, 3: unused
	int[][] unitCounts;
	
	/**
	 * countAlive uses countIndex and the range checks use targetRow and targetCol, so they can run
	 * inside loops over unitIndex or damageIndex. unitIndex itself is shared by reset, isAllyNear,
	 * placeUnit, placeFlyingUnit, updateUnits and drawUnits, so none of those may run inside
	 * another's loop.
	 */
	int spawnCounter;
	int countIndex;
	int aliveCount;
	int unitIndex;
	boolean spawnFound;
	int spawnTries;
	int spawnX;
	int spawnY;
	int searchY;
	int targetRow;
	int targetCol;
	/**
	 * Running smallest squared distance in the range checks; each check starts it at 511*511 +
	 * 255*255 = 326146.
	 */
	int minDistSq;
	int distSq;
	int deltaX;
	int deltaY;
	
	// loop index used by damageAround
	int damageIndex = 0;
	
	/**
	 * updateUnits keeps a unit's fixed-point position before and after the current step here.
	 */
	int nextX;
	int nextY;
	int prevX;
	int prevY;

	// added to the vertical speed every update (16.16 fixed point)
	int GRAVITY = 2 * 64 * 1024;

	/**
	 * Slots start with STATE 0, which is INVALID, so a fresh manager holds no units without
	 * calling reset.
	 */
	public UnitManager()
	{
		units = new int[MAX_UNITS][UNIT_INFO_LEN];
		unitCounts = new int[16][4];
	}
	
	/**
	 * Each spawn goes through spawnUnit with 100 health; once all slots are taken the extra spawns
	 * get -1 from placeUnit and are dropped.
	 */
	public final void spawnMany(int t, int num)
	{
		for (spawnCounter = 0; spawnCounter < num; spawnCounter++)
			spawnUnit(t);
	}
	
	/**
	 * Column 2 of unitCounts is incremented in updateUnits when a type 1, 2 or 7 unit is used up
	 * on a target; reset zeroes it.
	 */
	public final int getUsedCount(int t)
	{
		return unitCounts[t][2];
	}
	
	public final int getAliveCount(int t)
	{
		// refreshed whenever a unit of this type spawns or dies
		return unitCounts[t][0];
	}
	
	/**
	 * Counts only NORMAL units of type t, so FALLING and EXPLODING units are left out; placeUnit
	 * and every death path store this result in unitCounts[t][0].
	 */
	public final int countAlive(int t)
	{
		aliveCount = 0;
		
		for (countIndex = 0; countIndex < units.length; countIndex++)
			if (units[countIndex][TYPE] == t && units[countIndex][STATE] == NORMAL)
				aliveCount++;
		
		return aliveCount;
	}
	
	// this method prevents health from going over 100
	public final void restoreHealth(int ui, int hp)
	{
		// Only the upper bound is enforced, so a negative hp can take health below zero.
		units[ui][HEALTH] += hp;
		if (units[ui][HEALTH] > 100)
			units[ui][HEALTH] = 100;
	}
	
	public final int getHealth(int ui)
	{
		return units[ui][HEALTH];
	}
	
	/**
	 * Slots are freed by state alone; their other fields keep old values until placeUnit or
	 * placeFlyingUnit overwrites them.
	 */
	public final void reset()
	{
		for (unitIndex = 0; unitIndex < units.length; unitIndex++)
			units[unitIndex][STATE] = INVALID;
		
		for (unitIndex = 0; unitIndex < UNIT_TYPES + 1; unitIndex++)
		{
			unitCounts[unitIndex][0] = 0;
			unitCounts[unitIndex][1] = 0;
			unitCounts[unitIndex][2] = 0;
			unitCounts[unitIndex][3] = 0;
		}
	}

	// last block hit: column + (row << 8)
	int hitIndex;
	
	/**
	 * A target slot counts as present when its field 4 is non-negative, with fields 0 and 1 as its
	 * pixel position. range is compared against a squared distance, so 256 means within 16 pixels.
	 * The method returns at the first present slot inside range in row-then-column order, which is
	 * not necessarily the nearest, and packs that slot into hitIndex. hitIndex is left unchanged
	 * on false, and any exception is printed and read as no target.
	 */
	public final boolean isTargetInRange(int x, int y, int range)
	{
		minDistSq = 511 * 511 + 255 * 255;
		try
		{
			for (targetRow = 0; targetRow < NovusCanvas.inputState.teamCount; targetRow++)
			{
				for (targetCol = 0; targetCol < NovusCanvas.inputState.slotCount; targetCol++)
				{
					if (NovusCanvas.inputState.units[targetRow][targetCol][4] >= 0)
					{
						deltaX = x - NovusCanvas.inputState.units[targetRow][targetCol][0];
						deltaY = y - NovusCanvas.inputState.units[targetRow][targetCol][1];
						
						distSq = (deltaX * deltaX) + (deltaY * deltaY);
						if (distSq < minDistSq)
							minDistSq = distSq;	
						if (minDistSq < range)
						{
							// Example: row 2, column 5 gives 5 + (2 << 8) = 517, and callers
							// recover the row with 517 >> 8 = 2 and the column with 517 & 255 = 5,
							// which holds while columns stay below 256.
							hitIndex = targetCol + (targetRow << 8);
							return true;
						}
					}
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same test restricted to one team row; updateUnits passes row 0 for type-7 units.
	 */
	public final boolean isTargetInRangeInRow(int x, int y, int range, int row)
	{
		minDistSq = 511 * 511 + 255 * 255;
		try
		{
			targetRow = row;
			for (targetCol = 0; targetCol < NovusCanvas.inputState.slotCount; targetCol++)
			{
				if (NovusCanvas.inputState.units[targetRow][targetCol][4] >= 0)
				{
					deltaX = x - NovusCanvas.inputState.units[targetRow][targetCol][0];
					deltaY = y - NovusCanvas.inputState.units[targetRow][targetCol][1];
					
					distSq = (deltaX * deltaX) + (deltaY * deltaY);
					if (distSq < minDistSq)
						minDistSq = distSq;
					if (minDistSq < range)
					{
						hitIndex = targetCol + (targetRow << 8);
						return true;
					}
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}
	
	/**
	 * ui is a unit type compared with TYPE, and any non-INVALID unit counts, including FALLING and
	 * EXPLODING ones. The value 1024 passed by spawnAtFreeSpot means within 32 pixels. This method
	 * moves unitIndex.
	 */
	public final boolean isAllyNear(int ui, int x, int y, int range)
	{
		minDistSq = 511 * 511 + 255 * 255;
		try
		{
			for (unitIndex = 0; unitIndex < units.length; unitIndex++)
			{
				if (units[unitIndex][STATE] != INVALID && ui == units[unitIndex][TYPE])
				{
					deltaX = x - (units[unitIndex][X] >> 16);
					deltaY = y - (units[unitIndex][Y] >> 16);
					
					distSq = (deltaX * deltaX) + (deltaY * deltaY);
					if (distSq < minDistSq)
						minDistSq = distSq;
					if (minDistSq < range)
						return true;
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}
	
	int numNearEnemies;
	
	/**
	 * Unlike the other range checks this one does not stop early. It counts every present target
	 * in rows whose teamDefeated flag is false, using <= so a target exactly at the squared range
	 * counts. ui is a slot index whose position is the centre.
	 */
	public final int countEnemiesInRange(int ui, int range)
	{
		minDistSq = 511 * 511 + 255 * 255;
		numNearEnemies = 0;
		
		try
		{
			for (targetRow = 0; targetRow < NovusCanvas.inputState.teamCount; targetRow++)
			{
				if (!NovusCanvas.inputState.teamDefeated[targetRow])
				{
					for (targetCol = 0; targetCol < NovusCanvas.inputState.slotCount; targetCol++)
					{
						if (NovusCanvas.inputState.units[targetRow][targetCol][4] >= 0)
						{
							deltaX = (units[ui][X] >> 16) - NovusCanvas.inputState.units[targetRow][targetCol][0];
							deltaY = (units[ui][Y] >> 16) - NovusCanvas.inputState.units[targetRow][targetCol][1];
							
							distSq = (deltaX * deltaX) + (deltaY * deltaY);
							if (distSq <= range)
								numNearEnemies++;
						}
					}
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		
		return numNearEnemies;
	}
	
	/**
	 * Returns the slot chosen by spawnAtFreeSpot with the given health, or -1 when no slot is
	 * free.
	 */
	public final int spawnRandomUnit(int ui, int offset, int hp)
	{
		return spawnAtFreeSpot(ui, hp);
	}

	public final int spawnUnit(int ui)
	{
		return spawnAtFreeSpot(ui, 100);
	}
	
	/**
	 * Draws random columns until one yields an accepted ground spot. spawnTries counts only draws
	 * that produced a ground spot between the bounds below.
	 */
	public final int spawnAtFreeSpot(int ui, int hp)
	{
		spawnFound = false;
		spawnTries = 0;
		
		// keep picking random columns until a free spot is found
		while (!spawnFound)
		{
			// pick random position on the ground
			spawnX = NovusCanvas.randomInt(511);
			if (GameScreen.surfaceHeight[spawnX] > 0)
			{
				searchY = GameScreen.surfaceHeight[spawnX];
				// Walks down from the surface height until isTerrain reports solid or y reaches
				// 400, then steps back one so the unit rests on the last open row. Example:
				// surface 120 with the first solid row at 130 stops at 130 and yields 129.
				for (; !NovusCanvas.inputState.isTerrain(spawnX, searchY) && searchY < 400; searchY++) ;
				searchY--;
				
				// Rejects columns that reach 400 without hitting anything solid (399 after the
				// decrement), and spots at y 0 or above the top.
				if (searchY > 0 && searchY < 399)
				{
					// Units and objects can leave no spot far enough from them all (ten crystals
					// beside ten units often do), so after 4096 draws any ground spot is taken
					// instead of searching forever.
					if (++spawnTries > 4096)
					{
						spawnFound = true;
						spawnY = searchY;
					}
					// FLYING and NME_BOSS spawns must also be at least 32 pixels from every unit
					// of their own type; all types must be clear of inputState targets by a
					// squared distance of 768, about 27.7 pixels. Each isTargetInRange call that
					// finds a target also overwrites hitIndex.
					if (ui == FLYING || ui == NME_BOSS)
					{
						// also keep away from other units of the same type
						if (!isTargetInRange(spawnX, searchY, 768) && !isAllyNear(ui, spawnX, searchY, 1024))
						{
							spawnFound = true;
							spawnY = searchY;
						}
					}
					else if (!isTargetInRange(spawnX, searchY, 768))
					{
						spawnFound = true;
						spawnY = searchY;
					}
				}
			}
		}
		
		// The spot search above runs in full even when all 32 slots are taken, in which case
		// placeUnit returns -1.
		return placeUnit(ui, spawnX, spawnY, hp);
	}
	
	/**
	 * Accepts any column whose first solid row, scanning down from y 0, lies above 480. The unit
	 * then starts 256 pixels above row 0 in FALLING state, and updateUnits lowers it until
	 * findPath stops it. Returns false only when no slot is free.
	 */
	public final boolean spawnFlyingUnit(int t)
	{
		spawnFound = false;
		
		// pick a random column that has solid ground
		while (!spawnFound)
		{
			spawnX = NovusCanvas.randomInt(511);
			for (searchY = 0; !NovusCanvas.inputState.isTerrain(spawnX, searchY) && searchY < 500; searchY++) ;
			
			if (searchY < 480)
			{
				// start high above the ground
				searchY = -256;
				spawnY = searchY;
				spawnFound = true;
			}
		}
		
		return placeFlyingUnit(t, spawnX, spawnY);
	}
	
	// slot of the last unit placed by placeFlyingUnit
	int lastSlot;
	
	public final int placeNewUnit(int ui, int x, int y)
	{
		return placeUnit(ui, x, y, 100);
	}
	
	/**
	 * Claims the lowest-index INVALID slot and writes every field a NORMAL unit uses. Only the
	 * sign of ANIM_DIR is read later, so it just sets the first animation direction.
	 * TARGET_BUILDING is the tile drawn for an exploding type-1 unit and the value passed to
	 * addAmmo. The alive count is refreshed after STATE is set so the new unit is included.
	 */
	public final int placeUnit(int ui, int x, int y, int hp)
	{
		// place unit at specified location
		for (unitIndex = 0; unitIndex < units.length; unitIndex++)
			if (units[unitIndex][STATE] == INVALID)
			{
				units[unitIndex][X] = x << 16; 
				units[unitIndex][Y] = y << 16;
				units[unitIndex][STATE] = NORMAL;
				units[unitIndex][ANIM] = NovusCanvas.randomInt(5);
				units[unitIndex][SPEED_X] = 0;
				units[unitIndex][SPEED_Y] = 0;
				units[unitIndex][EXTRA3] = 100; // activation delay
				units[unitIndex][ANIM_DIR] = 50 - NovusCanvas.randomInt(100);
				units[unitIndex][TYPE] = ui;
				units[unitIndex][HEALTH] = hp;
				units[unitIndex][TARGET_BUILDING] = NovusCanvas.randomInt(9)+2;
				
				// update unit count
				unitCounts[ui][0] = countAlive(ui);
				
				return unitIndex;
			}
		
		return -1;
	}
	
	// call after placeFlyingUnit
	public final int getLastSpawnX()
	{
		// lastSlot is written only by placeFlyingUnit; the stored position keeps moving with each
		// updateUnits step, so this reads the unit's current position.
		return units[lastSlot][X] >> 16;
	}
	
	// call after placeFlyingUnit
	public final int getLastSpawnY()
	{
		return units[lastSlot][Y] >> 16;
	}
	
	/**
	 * Unlike placeUnit, this starts the unit FALLING, records the slot in lastSlot and returns
	 * only success. It does not write HEALTH, EXTRA3 or unitCounts.
	 */
	public final boolean placeFlyingUnit(int ui, int x, int y)
	{
		for (unitIndex = 0; unitIndex < units.length; unitIndex++)
			if (units[unitIndex][STATE] == INVALID)
			{
				units[unitIndex][X] = x << 16; 
				units[unitIndex][Y] = y << 16;
				units[unitIndex][STATE] = FALLING;
				units[unitIndex][ANIM] = NovusCanvas.randomInt(5);
				units[unitIndex][SPEED_X] = 0; 
				units[unitIndex][SPEED_Y] = 0; 
				units[unitIndex][ANIM_DIR] = 50 - NovusCanvas.randomInt(100);
				units[unitIndex][TYPE] = ui;
				units[unitIndex][TARGET_BUILDING] = NovusCanvas.randomInt(9)+2;
				
				lastSlot = unitIndex;
				
				return true;
			}
		return false;
	}
	
	int dist_1;
	int dist_sq;
	int outer_dist_sq;
	
	/**
	 * Units within radius take the full effect, and those out to 1.5 times the radius a weaker
	 * one. With radius 20 the squared limits are 400 and (20 + 10)² = 900, so a unit 25 pixels
	 * away (625) falls in the outer band. Knockback is set before the type switch, so every live
	 * unit in range is pushed even when its type takes no damage.
	 */
	public final void damageAround(int x, int y, int radius)
	{
		dist_sq = radius * radius;
		outer_dist_sq = (radius + (radius >> 1)) * (radius + (radius >> 1));
		
		for (damageIndex = 0; damageIndex < units.length; damageIndex++)
		{
			// An exception on one unit is dropped so the loop still visits the remaining slots.
			try
			{
				if (units[damageIndex][STATE] != INVALID)
				{
					// if in radius, blow up
					dist_1 = (x - (units[damageIndex][X] >> 16)) * (x - (units[damageIndex][X] >> 16)) + (y - (units[damageIndex][Y] >> 16)) * (y - (units[damageIndex][Y] >> 16));
					if (dist_1 <= dist_sq)
					{
						// push away from the explosion
						units[damageIndex][SPEED_X] = (units[damageIndex][X] >> 16 < x) ? (-2 - NovusCanvas.randomInt(2)) << 16: (2 + NovusCanvas.randomInt(2)) << 16;
						units[damageIndex][SPEED_Y] = (-12 - NovusCanvas.randomInt(4)) << 16;
						// Types 1, 4 and 7 are destroyed outright; 5 and 8 lose health and are
						// freed only at zero or below. Every kill raises the dead count and
						// refreshes the alive count.
						switch (units[damageIndex][TYPE])
						{
							case 1:
								units[damageIndex][STATE] = INVALID;
								onUnitKilled(units[damageIndex][X] >> 16, units[damageIndex][Y] >> 16);
								unitCounts[GROUNDER][1]++;
								unitCounts[GROUNDER][0] = countAlive(GROUNDER);
								break;
								
							case 4:
								units[damageIndex][STATE] = INVALID;
								onUnitKilled(units[damageIndex][X] >> 16, units[damageIndex][Y] >> 16);
								// increase DEAD count
								unitCounts[NME_BLASTER][1]++;
								// update unit count 
								unitCounts[NME_BLASTER][0] = countAlive(NME_BLASTER);
								break;
								
							case 5:
								// Example: a unit at 15 health loses at least 20, drops to zero or
								// below, is clamped to 0 and freed.
								units[damageIndex][HEALTH] -= 20 + NovusCanvas.randomInt(20);
								if (units[damageIndex][HEALTH] <= 0)
								{
									units[damageIndex][HEALTH] = 0;
									units[damageIndex][STATE] = INVALID;
									onUnitKilled(units[damageIndex][X] >> 16, units[damageIndex][Y] >> 16);
									
									// increase DEAD count
									unitCounts[SAVEABLE_HUMAN][1]++;
									// update unit count 
									unitCounts[SAVEABLE_HUMAN][0] = countAlive(SAVEABLE_HUMAN);
								}								
								break;
								
							case 7:
								units[damageIndex][STATE] = INVALID;
								onUnitKilled(units[damageIndex][X] >> 16, units[damageIndex][Y] >> 16);
								unitCounts[FLYING][1]++;
								unitCounts[FLYING][0] = countAlive(FLYING);
								break;
								
							case 8:
								units[damageIndex][HEALTH] -= 20 + NovusCanvas.randomInt(20);
								if (units[damageIndex][HEALTH] <= 0)
								{
									units[damageIndex][HEALTH] = 0;
									units[damageIndex][STATE] = INVALID;
									onUnitKilled(units[damageIndex][X] >> 16, units[damageIndex][Y] >> 16);
									// increase DEAD count
									unitCounts[MECH][1]++;
									// update unit count 
									unitCounts[MECH][0] = countAlive(MECH);
								}								
								break;
							
							case 9:
								// the boss only dies from explosions in stage 6
								if (NovusCanvas.battleUnit.kind == 6)
								{
									units[damageIndex][HEALTH] = 0;
									units[damageIndex][STATE] = INVALID;
									onUnitKilled(units[damageIndex][X] >> 16, units[damageIndex][Y] >> 16);
									// increase DEAD count
									unitCounts[NME_BOSS][1]++;
									// update unit count 
									unitCounts[NME_BOSS][0] = countAlive(NME_BOSS);
								}
								break;
						}
					}
					else if (dist_1 <= outer_dist_sq)
					{
						// push away from the explosion
						units[damageIndex][SPEED_X] = (units[damageIndex][X] >> 16 < x) ? (-1 - NovusCanvas.randomInt(1)) << 16: (1 + NovusCanvas.randomInt(1)) << 16;
						units[damageIndex][SPEED_Y] = (-8 - NovusCanvas.randomInt(4)) << 16;
						switch (units[damageIndex][TYPE])
						{
							case 1:
								units[damageIndex][STATE] = INVALID;
								onUnitKilled(units[damageIndex][X] >> 16, units[damageIndex][Y] >> 16);
								unitCounts[GROUNDER][1]++;
								unitCounts[GROUNDER][0] = countAlive(GROUNDER);
								break;
								
							case 4:
								units[damageIndex][STATE] = INVALID;
								onUnitKilled(units[damageIndex][X] >> 16, units[damageIndex][Y] >> 16);
								// increase DEAD count
								unitCounts[NME_BLASTER][1]++;
								// update unit count 
								unitCounts[NME_BLASTER][0] = countAlive(NME_BLASTER);
								break;
								
							case 5:
								units[damageIndex][HEALTH] -= 10 + NovusCanvas.randomInt(10);
								if (units[damageIndex][HEALTH] <= 0)
								{
									units[damageIndex][HEALTH] = 0;
									units[damageIndex][STATE] = INVALID;
									onUnitKilled(units[damageIndex][X] >> 16, units[damageIndex][Y] >> 16);
									
									// increase DEAD count
									unitCounts[SAVEABLE_HUMAN][1]++;
									// update unit count 
									unitCounts[SAVEABLE_HUMAN][0] = countAlive(SAVEABLE_HUMAN);
								}								
								break;
								
							case 7:
								units[damageIndex][STATE] = INVALID;
								onUnitKilled(units[damageIndex][X] >> 16, units[damageIndex][Y] >> 16);
								unitCounts[FLYING][1]++;
								unitCounts[FLYING][0] = countAlive(FLYING);
								break;
						}
					}
				}
			}
			catch (Exception exception)
			{
			}
		}
		
	}
	
	/**
	 * Movement and the water check run first, then the state switch. NORMAL units animate and test
	 * their trigger, EXPLODING ones count to removal, and FALLING ones only animate.
	 */
	public final void updateUnits()
	{
		for (unitIndex = 0; unitIndex < units.length; unitIndex++)
		{
			// if this unit is alive
			if (units[unitIndex][STATE] != INVALID)
			{
				prevX = units[unitIndex][X];
				prevY = units[unitIndex][Y];
				
				if (units[unitIndex][STATE] == FALLING)
				{
					// A falling unit moves down a constant 3 pixels per step (3 * 64 * 1024 = 3 <<
					// 16). Other units gain GRAVITY, 2 pixels per step, on every step.
					units[unitIndex][SPEED_Y] = 3 * 64 * 1024;
				}
				else units[unitIndex][SPEED_Y] += GRAVITY;
				
				// calculate next movement
				nextX = units[unitIndex][X] + units[unitIndex][SPEED_X];
				nextY = units[unitIndex][Y] + units[unitIndex][SPEED_Y];
				
				// update position and passability
				if (NovusCanvas.battleUnit.findPath(prevX >> 16, prevY >> 16, nextX >> 16, nextY >> 16))
				{
					// When findPath returns true, both speeds are cleared and the position is
					// replaced by battleUnit.hitX and hitY converted back to fixed point.
					units[unitIndex][SPEED_X] = 0;
					units[unitIndex][SPEED_Y] = 0;
					
					// falling unit has landed
					if (units[unitIndex][STATE] == FALLING)
					{
						// Landing switches to NORMAL, which countAlive counts, and resets ANIM for
						// the NORMAL ping-pong.
						NovusCanvas.gameScene.returnToUnit();
						units[unitIndex][STATE] = NORMAL;
						units[unitIndex][ANIM] = 0;
					}
					
					units[unitIndex][X] = NovusCanvas.battleUnit.hitX << 16;
					units[unitIndex][Y] = NovusCanvas.battleUnit.hitY << 16;
				}
				else
				{
					units[unitIndex][X] = nextX;
					units[unitIndex][Y] = nextY;
				}
				
				// unit fell below the horizon
				if (units[unitIndex][Y] >> 16 > GameScreen.waterLevel)
				{
					// This path raises the type's dead count but does not call onUnitKilled, so no
					// explosion or shake is played.
					NovusCanvas.gameScene.returnToUnit();
					if (units[unitIndex][STATE] != INVALID)
					{
						units[unitIndex][STATE] = INVALID;
						
						units[unitIndex][HEALTH] = 0;
						
						// increase DEAD count
						unitCounts[units[unitIndex][TYPE]][1]++;
						// update unit count
						unitCounts[units[unitIndex][TYPE]][0] = countAlive(units[unitIndex][TYPE]);
					}
				}
				
				// A unit freed by the water check above matches no case and does nothing more this
				// step.
				switch (units[unitIndex][STATE])
				{
					// unit is alive
					case 1:
						
						// ANIM bounces between 0 and 5 one step at a time: moving up from 5 it
						// would reach 6, so it is clamped to 5 and turned down.
						if (units[unitIndex][ANIM_DIR] > 0)
						{
							units[unitIndex][ANIM]++;
							if (units[unitIndex][ANIM] > 5)
							{
								units[unitIndex][ANIM] = 5;
								units[unitIndex][ANIM_DIR] = -1;
							}
						}
						else
						{
							units[unitIndex][ANIM]--;
							if (units[unitIndex][ANIM] < 0)
							{
								units[unitIndex][ANIM] = 0;
								units[unitIndex][ANIM_DIR] = 1;
							}
						}
						
						// type-specific behaviour
						switch (units[unitIndex][TYPE])
						{
							// Types 0 and 6 hold ANIM at 0 and enter EXPLODING when a target is
							// within squared distance 512, about 22.6 pixels.
							case 0:
								
								units[unitIndex][ANIM] = 0;
								
								if (isTargetInRange(units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 512))
								{
									units[unitIndex][STATE] = 2;
								}
								break;
							
							case 1:
								
								// Within 16 pixels this starts the exploding timer with EXTRA1 at
								// 0 and passes the hit row and TARGET_BUILDING to addAmmo. The
								// used count is added when the timer ends.
								if (isTargetInRange(units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 256))
								{
									units[unitIndex][ANIM] = 0;
									// reset effect timer
									units[unitIndex][EXTRA1] = 0;
									units[unitIndex][STATE] = 2;
									units[unitIndex][EXTRA2] = hitIndex;
	
									// explosion
									GameScreen.emitExplosionParticles(units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 16);
									
									// damage the row that was hit
									NovusCanvas.battleUnit.addAmmo(hitIndex >> 8, units[unitIndex][TARGET_BUILDING], 1);
								}
								break;
								
							case 2:
								
								// Type 2 is removed on contact. queueDamage receives the row and
								// column unpacked from hitIndex plus 20 and randomInt(30), and the
								// used count is added at once.
								if (isTargetInRange(units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 256))
								{
									units[unitIndex][ANIM] = 0;
									// reset effect timer
									units[unitIndex][EXTRA1] = 0;
									units[unitIndex][STATE] = INVALID;
									units[unitIndex][EXTRA2] = hitIndex;
	
									// explosion
									GameScreen.emitExplosionParticles(units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 16);
									
									NovusCanvas.inputState.queueDamage(hitIndex >> 8, hitIndex & 255, NovusCanvas.randomInt(30) + 20);
									// update unit count
									unitCounts[JUMPER][2]++;
									unitCounts[JUMPER][0] = countAlive(JUMPER);
								}
								break;
								
							case 6:
								units[unitIndex][ANIM] = 0;
								// wait out the activation delay
								if (units[unitIndex][EXTRA3] >= 0)
								{
									units[unitIndex][EXTRA3]--;
									break;
								}
								
								if (isTargetInRange(units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 512))
								{
									units[unitIndex][STATE] = 2;
								}
								break;
								
							// only checks the first row of blocks
							case 7:
								if (isTargetInRangeInRow(units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 256, 0))
								{
									units[unitIndex][ANIM] = 0;
									// reset effect timer
									units[unitIndex][EXTRA1] = 0;
									units[unitIndex][STATE] = 2;
									units[unitIndex][EXTRA2] = hitIndex;
	
									GameScreen.emitExplosionParticles(units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 16);
									
									// update unit count
									unitCounts[FLYING][2]++;
									unitCounts[FLYING][0] = countAlive(FLYING);
									
									NovusCanvas.gameScene.cameraMode = 1;
									NovusCanvas.inputState.delayTicks = 16;
								}
								break;
								
							case 10:
								// Type 10 skips any test and enters EXPLODING on its first NORMAL
								// step, where ANIM counts toward 100.
								units[unitIndex][STATE] = 2;
								units[unitIndex][ANIM] = 0;
								break;
						}
						break;
						
					// start a death animation
					case 2:
						
						switch (units[unitIndex][TYPE])
						{
							case 0:
							case 6:
								// ANIM climbs by 1 until it passes 20, then by 2 per step.
								// Starting from 0 it passes 40 on the 31st step, and the slot is
								// then freed with onUnitKilled.
								units[unitIndex][ANIM]++;
								if (units[unitIndex][ANIM] > 20)
								{
									// speed up the animation
									units[unitIndex][ANIM]++;
								}
								if (units[unitIndex][ANIM] > 40)
								{
									units[unitIndex][STATE] = INVALID;
									onUnitKilled(units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16);
								}
								break;
								
							case 1:
								// EXTRA1 counts 41 steps before the slot is freed; meanwhile
								// drawUnits raises the tile by EXTRA1 pixels, and no onUnitKilled
								// effect is played.
								units[unitIndex][EXTRA1]++;
								if (units[unitIndex][EXTRA1] > 40)
								{
									units[unitIndex][STATE] = INVALID;
									// unit exploded
									unitCounts[GROUNDER][2]++;
									// update unit count
									unitCounts[GROUNDER][0] = countAlive(GROUNDER);
								}
								break;
								
							case 7:
								units[unitIndex][EXTRA1]++;
								if (units[unitIndex][EXTRA1] > 40)
								{
									// Same 41-step timer; the type-7 used count was already added
									// when the unit triggered.
									units[unitIndex][STATE] = INVALID;
								}
								break;
								
							case 10:
								units[unitIndex][ANIM]++;
								
								if (units[unitIndex][ANIM] > 100)
								{
									units[unitIndex][STATE] = INVALID;
									
									onUnitKilled(units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16);
								}
								break;
						}
						break;
					
					// if unit is FALLING
					case 3:
						// toggle anim
						if (units[unitIndex][ANIM_DIR] > 0)
						{
							// Range is 0 to 12 here, so drawUnits' ANIM >> 1 selects frames 0 to 6
							// of the falling-crate image.
							units[unitIndex][ANIM]++;
							if (units[unitIndex][ANIM] > 12)
							{
								units[unitIndex][ANIM] = 12;
								units[unitIndex][ANIM_DIR] = -1;
							}
						}
						else
						{
							units[unitIndex][ANIM]--;
							if (units[unitIndex][ANIM] < 0)
							{
								units[unitIndex][ANIM] = 0;
								units[unitIndex][ANIM_DIR] = 1;
							}
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Draws every live slot by type at its pixel position; most sprites take ANIM >> 1 as the
	 * frame, so the frame changes every second ANIM value.
	 */
	public final void drawUnits()
	{
		for (unitIndex = 0; unitIndex < units.length; unitIndex++)
		{
			// unit is living
			if (units[unitIndex][STATE] != INVALID)
			{
				switch (units[unitIndex][TYPE])
				{
					case 0:
					case 6:	// proximity mine
						// Bit 1 of ANIM alternates the off and on images every two ANIM values: 0
						// and 1 off, 2 and 3 on.
						if (((units[unitIndex][ANIM] >> 1) & 1) == 0)
							NovusCanvas.assetLoader.drawSprite(NovusCanvas.proxMineOffImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 0, 0);
						else
							NovusCanvas.assetLoader.drawSprite(NovusCanvas.proxMineOnImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 0, 0);
						break;
						
					case 1:
						if (units[unitIndex][STATE] == FALLING)
						{
							NovusCanvas.assetLoader.drawSprite(NovusCanvas.dropCrateFramesImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, (units[unitIndex][ANIM] >> 1), 0);
						}
						else if (units[unitIndex][STATE] == EXPLODING)
						{
							// The exploding tile is drawn only for orientation 0; other
							// orientations draw nothing for this unit while it explodes.
							switch (GameScreen.orientation)
							{
								case 0:
									NovusCanvas.battleUnit.drawTile((units[unitIndex][X] >> 16) - 8, (units[unitIndex][Y] >> 16) - units[unitIndex][EXTRA1] - 16, units[unitIndex][TARGET_BUILDING], 0, 2);
									break;
							}
						}
						else NovusCanvas.assetLoader.drawSprite(NovusCanvas.crateImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, (units[unitIndex][ANIM] >> 1), 0);
						break;
						
					case 2:
						NovusCanvas.assetLoader.drawSprite(NovusCanvas.healthImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, (units[unitIndex][ANIM] >> 1), 0);
						break;
						
					case 3:
						NovusCanvas.assetLoader.drawSprite(NovusCanvas.humanImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, (units[unitIndex][ANIM] >> 1), 0);
						break;
						
					// enemy alien blaster
					case 4:
						NovusCanvas.assetLoader.drawSprite(NovusCanvas.oilDrumImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, (units[unitIndex][ANIM] >> 1), 0);
						break;
						
					// save the human
					case 5:
						NovusCanvas.assetLoader.drawSprite(NovusCanvas.shieldGenImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 0, 0);
						// Draws the current health as an icon 36 pixels above the unit.
						NovusCanvas.assetLoader.drawIcon(units[unitIndex][HEALTH], units[unitIndex][X] >> 16, (units[unitIndex][Y] >> 16) - 36, NovusCanvas.indexTwo);
						break;
						
					case 7:
						if (units[unitIndex][STATE] == EXPLODING)
						{
							// An exploding type-7 unit shows the running used count, rising EXTRA1
							// pixels over its 41-step timer.
							NovusCanvas.assetLoader.drawIcon(unitCounts[FLYING][2], units[unitIndex][X] >> 16, (units[unitIndex][Y] >> 16) - units[unitIndex][EXTRA1] - 16, NovusCanvas.indexZero);
							
						}
						else
							NovusCanvas.assetLoader.drawSprite(NovusCanvas.annelCrystalImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, (units[unitIndex][ANIM] >> 1), 0);
						break;
						
					// mech draw
					case 8:
						NovusCanvas.assetLoader.drawSprite(NovusCanvas.fortressImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 0, 0);
						NovusCanvas.assetLoader.drawIcon(units[unitIndex][HEALTH], units[unitIndex][X] >> 16, (units[unitIndex][Y] >> 16) - 36, NovusCanvas.indexTwo);
						break;
					
					// NME boss
					case 9:
						NovusCanvas.assetLoader.drawSprite(NovusCanvas.fortressImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, 0, 0);
						break;
						
					case 10:
						// ANIM & 1 flips between two frames every step.
						NovusCanvas.assetLoader.drawSprite(NovusCanvas.timeFragFramesImageId, units[unitIndex][X] >> 16, units[unitIndex][Y] >> 16, units[unitIndex][ANIM] & 1, 0);
						// Countdown shown is ((100 - ANIM) / 10) + 1: 11 at ANIM 0, falling to 1
						// for ANIM 91 to 100.
						NovusCanvas.assetLoader.drawIcon(((100 - units[unitIndex][ANIM]) / 10) + 1, (units[unitIndex][X] >> 16) - 6, (units[unitIndex][Y] >> 16) - 32 + 17, NovusCanvas.indexZero);
						break;
				}
			}
		}
	}
	
	/**
	 * Plays the effects for a destroyed unit at pixel position x, y: an explosion in gameScene, 16
	 * shake ticks and inputState.blastAt. damageAround and some of the exploding-state timers call
	 * it; the water check does not.
	 */
	public final void onUnitKilled(int x, int y)
	{
		NovusCanvas.gameScene.addExplosion(x, y, 32);
		NovusCanvas.assetLoader.setShakeTicks(16);
		NovusCanvas.inputState.blastAt(x, y, 16);
	}
}
