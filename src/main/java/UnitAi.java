import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * AI-controlled player. Plays turns automatically: explores, moves towards
 * targets and attacks them, moves onto map objects, uses items from the
 * unit slots and advances turns.
 */
public final class UnitAi extends Player2 {
	
	// --- Internal types --------------------------------------------
	
	// 1 saved action slot per unit
	private byte[][] orders = new byte[26][9];
	// 1 saved slot (3 bytes)
	// used to restore an order that was interrupted
	private byte[][] savedOrders = new byte[26][3];
	
	// States
	private static final byte EXPLORE = 1;
	private static final byte MOVE = 2, ATTACK = 3;
	private static final byte JOYSTICK = 4; // move + attack
	private static final byte GUARD = 5;
	private static final byte FOCUS = 8; // move + attack specific
	// number of order bytes written per state when saving
	private static byte[] stateSizes = new byte[12];
	static {
		stateSizes[MOVE] = 2;
		stateSizes[GUARD] = 4;
	}
	
	private static final byte USE_ITEM = 9; // use an item from the unit slots
	private static final byte CAPTURE = 11; // move + capture a map piece
	private static final byte STRIKE = 10; // attack the chosen target
	
	// Scratch storage
	private static int[] bestTile = new int[2]; // Map tiles
	private static int[] targetPos = new int[2]; // Map tiles

	private static byte[] candidates = new byte[20];

	private int candidateCount;

	private int bestWeapon;
	private int bestTarget;
	private int bestScore;
	
	// --- Constructor -----------------------------------------------

	public UnitAi(int owner) {
		super(owner);

		pendingMoves = new Vector[26];
		for (int i = 0; i < 26; i++) {
			pendingMoves[i] = new Vector(5);
		}
	}

	// --- Movement ---------------------------------------------------
	
	// A* open and closed lists
	private static Vector openList = new Vector(10), closedList = new Vector(10);

	// Node buffer
	private static Vector freeNodes = new Vector();

	public Vector[] pendingMoves;
	private static Vector freeBytes=new Vector();
	
	/// Returns an available node
	/// (a short array with room for 5 elements)
	private static short[] newNode() {
		short[] ret = null;
		if (freeNodes.size() > 0) {
			ret = (short[]) freeNodes.elementAt(0);
			freeNodes.removeElementAt(0);
		} else {
			ret = new short[5];
		}
		return ret;
	}
	
	/// Puts the first count nodes of the vector back into the free list
	private static void recycleNodes(Vector v, int start, int count) {
		// The start argument is ignored; the nodes are always taken from the front. Every caller
		// passes 0.
		moveElements(v, freeNodes, 0, count);
	}
	
	/// Removes specified range of bytes,
	/// recycling the elements
	public static void releaseRange(Vector v, int start, int count) {
		
		moveElements(v, freeBytes, start, count);
	}
	
	/// Moves count elements, starting at start, to the end of another vector
	public static void moveElements(Vector from, Vector to, int start, int count) {
		for (int i = 0; i < count; i++) {
			to.addElement(from.elementAt(start));
			from.removeElementAt(start);
		}
	}
	
	/// Inserts into the open list respecting the order: lower f-values towards the front
	private static void insertSorted(short[] n) {
		boolean inserted = false;
		for (int i = 0; i < openList.size(); ++i) {
			// Using >= places the new node ahead of nodes with an equal f, so the newest of equal
			// nodes is expanded first.
			if (((short[]) openList.elementAt(i))[3] >= n[3]) {
				openList.insertElementAt(n, i);
				inserted = true;
				break;
			}
		}
		if (!inserted) {
			openList.addElement(n);
		}
	}
	
	private static short[] findNode(Vector v, int x, int y) {
		for (int i = v.size() - 1; i >= 0; --i) {
			short[] list = (short[]) v.elementAt(i);
			if (list[0] == x && list[1] == y) {
				return list;
			}
		}
		return null;
	}
	
	private static boolean hasCheaperNode(Vector v, int x, int y,
			int newCost) {
		short[] n = findNode(v, x, y);
		if (n == null) {
			return false;
		} else if (n[2] <= newCost) {
			return true;
		}
		return false;
	}
	
	/// Finds a path for the given unit to a tile with A* using the
	/// Manhattan distance; the result is left in the closed list.
	/// Gives up after 200 iterations. When avoidUnits is set, tiles
	/// held by other units are treated as blocked.
	public final boolean findPath(int startX, int startY, int targetX,
			int targetY, Unit unit, boolean avoidUnits) {
		recycleNodes(openList, 0, openList.size());
		recycleNodes(closedList, 0, closedList.size());
		
		short[] n = newNode();
		n[0] = (short) startX;
		n[1] = (short) startY;
		n[3] = 0;
		n[2] = 0;
		n[4] = -1;
		insertSorted(n);
		
		int iterations = 0;

		while (openList.size() > 0) {
			// The open list is kept sorted by f, so element 0 is always the cheapest node to
			// expand next.
			n = (short[]) openList.elementAt(0);
			openList.removeElement(n);

			if (++iterations > 200) {
				recycleNodes(openList, 0, openList.size());
				recycleNodes(closedList, 0, closedList.size());
				return false;
			}


			if (n[0] == targetX && n[1] == targetY) {
				closedList.addElement(n);
				return true;
			}
			
			for (int i = 3; i >= 0; --i) {
				int nx = n[0] + Unit.DIRECTIONS[i][0];
				int ny = n[1] + Unit.DIRECTIONS[i][1];
				int cost = n[2]; /* gCost */
				char stepCost;
				
				// Terrain whose second cost byte is 127 counts as impassable; a cost of 10000 or
				// more drops the neighbour below.
				if ((stepCost = (char) game.terrainTable[game.getTerrainCategory(nx, ny)][1]) == 127) {
					// impassable terrain
					stepCost = 10000;
				}
				byte occupant;
				if (avoidUnits && game.isInBounds(nx, ny)
						&& (occupant = game.mapCells[nx][ny][1]) != -1
						&& occupant != unit.stats[0]) {
					// tile held by another unit
					stepCost = 10000;
				}
				cost += stepCost;
				// Any step cost of 10000 marks a blocked tile, so no path ever runs through one. A
				// real path of 10000 or more would also be dropped.
				if (cost >= 10000) {
					continue;
				}

				// If there is a cheaper path to (child) n then don't add this
				if (hasCheaperNode(openList, nx, ny, cost)
						|| hasCheaperNode(closedList, nx, ny, cost)) {
					continue;
				}
				
				short[] child = newNode();
				child[0] = (short) nx;
				child[1] = (short) ny;
				child[2] = (short) cost;
				// f = g + h (using short arrays)
				child[3] = (short) (cost + Math.abs(nx - targetX) + Math.abs(ny - targetY)); // Manhattan distance
				// The parent is the index the current node will get once it is added to the closed
				// list below. That only holds while nothing else is appended to the closed list
				// before it.
				child[4] = (short) closedList.size();
				
				short[] openNode;
				openNode = findNode(openList, nx, ny);
				if (openNode != null) {
					
					if (openNode[2] <= cost) {
						continue;
					} else {
						openList.removeElement(openNode);
						freeNodes.addElement(openNode);
					}
				}
				
				insertSorted(child);
			}
			
			closedList.addElement(n);
		}
		
		recycleNodes(openList, 0, openList.size());
		recycleNodes(closedList, 0, closedList.size());
		
		return false;
	}
	
	/// Fills the vector with the tiles of the path found by findPath,
	/// from the target back towards the start
	public static void collectPath(Vector path) {
		// Old path points go back to the free byte pool so they can be reused here.
		releaseRange(path, 0, path.size());
		// The start tile has no parent and is left out
		int i = closedList.size() - 1;
		// The walk follows parent indices from the target node back to the start node. The path
		// therefore holds the target first and the first step last.
		do {
			short[] n = (short[]) closedList.elementAt(i);
			i = n[4];
			
			if (i != -1) {
				byte[] point = null;
				
				if (freeBytes.size() > 0) {
					point = (byte[]) freeBytes.elementAt(0);
					freeBytes.removeElementAt(0);
				} else {
					point = new byte[2];
				}
				point[0] = (byte) n[0];
				point[1] = (byte) n[1];
				
				path.addElement(point);
			}
		} while (i != -1);
		recycleNodes(openList, 0, openList.size());
		recycleNodes(closedList, 0, closedList.size());
	}
	
	/// Finds the best tile from which the unit can hit the target with
	/// the given weapon; the tile is left in bestTile
	private static boolean hasFireTile(Unit unit, int weapon, int target) {
		
		int range = unit.getItemStat(game.rangeSlots[weapon], 1);
		int minRange = unit.getItemStat(game.rangeSlots[weapon], 0);
		int bestWeight = -1;
		
		Unit targetUnit = game.units[target];
		int tx = targetUnit.stats[1];
		int ty = targetUnit.stats[2];
		
		for (int x = tx - range; x <= tx + range; ++x) {
			for (int y = ty - range; y <= ty + range; ++y) {
				if (!game.isInBounds(x, y)) {
					continue;
				}
				int dist = Math.abs(tx - x) + Math.abs(ty - y);
				// Only tiles at a distance from minRange to range count. The target's own tile
				// (distance 0) is always skipped.
				if (dist != 0 && dist >= minRange && dist <= range) {
					int w = game.mapCells[x][y][3];
					// A tile outside the target's own reach (its item stats 0 and 1) earns 10
					// extra points, so tiles the target cannot strike back from win.
					if (dist < targetUnit.getItemStat(0, 0)
							|| dist > targetUnit.getItemStat(0, 1)) {
						w += 10;
					}
					
					game.applyTerrainStats(x, y);
					w += 2 * game.cellMods[4] + 4
							* game.cellMods[2];
					// A strict > keeps the first of equal tiles in scan order. The result is false
					// only when no tile in range can be entered.
					if (w > bestWeight
							&& game.canEnterTile(unit, x, y)) {
						bestWeight = w;
						bestTile[0] = x;
						bestTile[1] = y;
					}
				}
			}
		}
		
		return bestWeight >= 0;
	}
	

	
	public final void onAttacked(Unit target, Unit attacker) {
		
		if (isAllied(attacker)) {
			return;
		}
		short srcId = target.stats[0];
		int srcIndex = -1;
		for (int i = size - 1; i >= 0; --i) {
			if (indices[i] == srcId) {
				srcIndex = i;
				break;
			}
		}
		if (srcIndex < 0) {
			return;
		} else if (orders[srcIndex][0] == ATTACK) {
			// Reset programming
			saveOrder(srcIndex);
			orders[srcIndex][0] = MOVE;
			orders[srcIndex][1] = (byte) attacker.stats[1];
			orders[srcIndex][2] = (byte) attacker.stats[2];
		}
	}
	
	// --- Choice making -----------------------------------------------
	
	/// Saves the current order so that it can be restored later
	private void saveOrder(int slot) {
		
		// The first saved order is kept until it is restored or cleared. This way a chain of
		// interruptions returns to the order that started it.
		if (savedOrders[slot][0] > 0) {
			return;
		}

		// Only bytes 0 to 2 are saved: the state and its two tile coordinates.
		for (int i = 2; i >= 0; --i) {
			savedOrders[slot][i] = orders[slot][i];
		}
	}
	
	/// Recycles the search lists and every pending path
	public final void clearQueues() {
		recycleNodes(openList, 0, openList.size());
		recycleNodes(closedList, 0, closedList.size());
		for (int i = 0; i < 26; i++) {
			releaseRange(pendingMoves[i], 0, pendingMoves[i].size());
			savedOrders[i][0] = 0;
		}
	}
	
	public final void collectIndices() {
		clearQueues();
		for (int i = 0; i < size; ++i) {
			Unit u = game.units[indices[i]];
			
			u.rest();
			
			switch (orders[i][0]) {
			case EXPLORE:
			case ATTACK:
			case JOYSTICK:
				orders[i][1] = (byte) u.stats[1];
				orders[i][2] = (byte) u.stats[2];
				break;
			case GUARD:
				u.setTileValue((short) -1);
				u.setMode((short) 8);
			}
		}
	}

	/// Picks a random reachable map object whose owner is not allied and
	/// moves towards it
	/// @return true if one was found, otherwise false
	private boolean tryCapture(Unit unit) {
		int pos = 0;
		candidateCount = 0;
		
		byte check;
		
		for (int x = game.mapCols - 1; x >= 0; --x) {
			for (int y = game.mapRows - 1; y >= 0; --y) {
				
				check = game.mapCells[x][y][2];
				if (check != -1 && game.canEnterTile(unit, x, y)) {
					pos = game.pieceInfo[check][2];
					byte target=game.pieceInfo[check][3];
					if (game.pieceTemplates[pos][6] == 1 && (target==-1||allied[target]!=1)) {
						candidates[candidateCount++] = check;
					}
				}
			}
		}
		
		if (candidateCount > 0) {
			saveOrder(actingIndex);
			
			int idx = game.randomInt(candidateCount);
			check = candidates[idx];
			orders[actingIndex][0] = CAPTURE;
			orders[actingIndex][8] = check;
			queueMove(game.pieceInfo[check][0],
					game.pieceInfo[check][1]);
			return true;

		}
		return false;
	}
	
	/// When the unit is low on health, uses an item of type 69 or 71 from
	/// slots 3 to 5, first moving to the best scoring tile
	private boolean tryHealSelf(Unit unit) {
		
		byte itemId = 0;
		byte check;
		// Low health means 10 or less, or at most 30 percent of stats[27]. For example, 25 of 90
		// gives 27 percent. Division by zero throws if stats[27] is 0.
		if (unit.stats[22] <= 10 || (unit.stats[22] * 100 / unit.stats[27]) <= 30) {

			for (int i = 0; i < 3; ++i) {
				if (unit.slots[i + 3] == null) {
					continue;
				}

				itemId = unit.slots[i + 3][0];
				if (itemId == 69 || itemId == 71) {
					// When the unit is already attacking, it uses the item where it stands instead
					// of moving first.
					if ((check = orders[actingIndex][0]) != ATTACK
							&& check != JOYSTICK) {
						int weight = -1;
						int posX = 0, posY = 0;
						
						for (int x = game.mapCols - 1; x >= 0; --x) {
							for (int y = game.mapRows - 1; y >= 0; --y) {
								
								if (game.canEnterTile(unit, x, y)) {
									int score = 0;
									
									// Each tile scores the summed distance to every unit not allied
									// in mode 0 or 5 over all 40 slots, plus terrain status
									// bonuses. The farthest-scoring tile wins.
									for (int idx = 39; idx >= 0; --idx) {
										Unit other = game.units[idx];
										short mode = other.stats[26];
										if ((mode == 5 || mode == 0) && !isAllied(other)) {
											
											score += Math.abs(x - other.stats[1]) + Math.abs(y - other.stats[2]);
										}
									}
									
									
									game.applyTerrainStats(x, y);
									score += 2 * game.cellMods[4] + 4
											* game.cellMods[2];
									
									
									if (score > weight) {
										weight = score;
										posX = x;
										posY = y;
									}
								}
							}
						}
						queueMove(posX, posY);
					}
					saveOrder(actingIndex);
					orders[actingIndex][0] = USE_ITEM;
					orders[actingIndex][8] = (byte) (i + 3);
					return true;
				}
			}
		}
		return false;
	}
	
	/// Looks for enemies the unit can hit and picks the one with the
	/// best expected damage
	private boolean tryAttack(Unit unit) {
		
		candidateCount = 0;
		
		bestScore = 0;

		bestTarget = -1;
		bestWeapon = -1;
		for (int x = game.mapCols - 1; x >= 0; --x) {
			for (int y = game.mapRows - 1; y >= 0; --y) {
				
				if (game.mapCells[x][y][3] != -1) {
					byte target = game.mapCells[x][y][1];
					if (game.canAttackUnit(unit, target)) {
						
						int weap = -1;
						
						for (int i = 0; i < 2; ++i) {
							Unit targetUnit = game.units[target];
							if (GameCanvas.canAct(unit, targetUnit, i) &&
									hasFireTile(unit, i, target)) {
								
								weap = i;
								// When the score is not positive, the first weapon with a fire
								// tile is taken without scoring. The fire tile is then picked
								// again after the scan.
								if (game.difficulty <= 0) {
									break;
								}
								
								int min, max;
								game.beginUnitTurn(unit, i);
								min = unit.getItemStat(i, 0);
								max = unit.getItemStat(i, 1);
								
								game.prepareUnit(targetUnit);
								
								// Expected damage is damage times hit chance. It rises by a
								// quarter against an already wounded target, then by half if the
								// target cannot answer from its range. For example, 40 becomes 50,
								// then 75.
								int score = unit.calcDamage(targetUnit)
										* unit.getHitChance(targetUnit);
								
								if (targetUnit.stats[22] != targetUnit.stats[27]) {
									score += score >> 2;
								}
								
								if (min < targetUnit.getItemStat(0, 0)
										|| max > targetUnit.getItemStat(0, 1)) {
									score += score >> 1;
								}
								
								game.finishUnitMove(targetUnit);
								game.restoreUnit(unit, i);
								int weight;
								// Using >= lets later equal scores replace earlier ones. With
								// bestScore starting at 0, any scored weapon sets a best target.
								if (score >= bestScore) {
									bestScore = score;
									bestTarget = target;
									bestWeapon = i;
									weight = 1;
								} else {
									weight = 0;
								}
								
								// The fire tile is copied out now because the next hasFireTile
								// call overwrites bestTile.
								if (weight != 0) {
									targetPos[0] = bestTile[0];
									targetPos[1] = bestTile[1];
								}
							}
							
						}
						
						if (weap >= 0) {
							candidates[candidateCount++] = target;
						}
					}
				}
			}
		}
		
		if (candidateCount > 0) {

			saveOrder(actingIndex);
			orders[actingIndex][0] = FOCUS;
			
			// This only happens when no weapon was scored. A random candidate is chosen instead.
			if (bestTarget < 0) {
				bestTarget = candidates[game.randomInt(candidateCount)];
			}

			orders[actingIndex][7] = (byte) bestTarget;
			if (game.difficulty <= 0) {
				// take the first weapon that has a tile to fire from
				bestWeapon = -1;
				for (int i = 0; i < 2; ++i) {
					if (hasFireTile(unit, i, bestTarget)) {
						bestWeapon=i;
						targetPos[0]=bestTile[0];
						targetPos[1]=bestTile[1];
						break;
					}
				}
				if (bestWeapon < 0) {
					System.out.println("BAD weapon!");
				}
			}
			orders[actingIndex][8] = (byte) bestWeapon;

			return true;
		}
		return false;
	}
	
	/// Restores out-of-order action
	private void restoreOrder(int slot) {
		// For GUARD, bytes 4 to 6 hold the order to fall back to. Only MOVE carries coordinates
		// along with it.
		orders[slot][0] = orders[slot][4];
		if (orders[slot][4] == MOVE) {
			orders[slot][1] = orders[slot][5];
			orders[slot][2] = orders[slot][6];
		}
	}
	
	/// Finishes the current unit's turn and goes back to
	/// picking the next unit
	private void endAction() {
		turnPhase = 3;
		Unit unit = game.units[indices[actingIndex]];
		short mode=unit.stats[26];
		unit.stats[25] = 0;
		// Units in mode 4 or 8 keep their mode. All others are marked as done with mode 5.
		if(mode!=4&&mode!=8) {unit.setMode((short) 5);}
		actingIndex = -1;
		game.fillTileLayer(3, (byte) -1);
	}
	
	/// Moves the current unit to the given tile
	private void queueMove(int x, int y) {
		game.selectedIndex = indices[actingIndex];
		game.moveUnit(game.units[game.selectedIndex], x, y);
		turnPhase = 2;
	}
	
	public final void onResume() {
		// This reads orders[actingIndex] before actingIndex is checked, so actingIndex must not be -1 here.
		switch (orders[actingIndex][0]) {
		case STRIKE:
		case CAPTURE:
		case USE_ITEM:
			// Item and relocation orders resume with the same order after a move. Anything else
			// undoes the move and ends the action.
			if (actingIndex >= 0) {
				turnPhase = 1;
				break;
			}
		default:
			
			// Undo the move
			game.cancelUnitMove();
			
			endAction();
			
			break;
		}
	}
	
	/// Finds the next unit belonging to this
	/// player that hasn't moved
	private int findActiveUnit() {
		Unit unit;
		for (int i = size - 1; i >= 0; --i) {
			unit = game.units[indices[i]];
			short t;
			short mode = unit.stats[26];
			// Only units with moves left (stats[25] > 0) in mode 0 or 8 can act. The list is
			// searched from the end.
			if (unit.stats[25] > 0 && ((t = mode) == 0 || t == 8)) {
				return i;
			}
		}
		return -1;
	}

	
	// --- Game logic ------------------------------------------------
	
	public final void startTurn() {
		super.startTurn();
		turnPhase = 3;
		actingIndex = findActiveUnit();
	}
	
	public final void onStart() {
		switch (turnPhase) {
		
		// The turnPhase values used here are: 3 picks a unit, 1 runs its order, and 2 is set by
		// queueMove while it waits on the move.
		case 3:
			if (actingIndex == -1) {
				actingIndex = findActiveUnit();
			}
			
			// With no unit left to act, the AI ends its turn.
			if (actingIndex == -1) {
				turnPhase = 0;
				actingIndex = -1;
				game.advanceTurn();
				break;
			}
			
			Unit u = game.units[indices[actingIndex]];
			if(u.stats[26]!=8) {game.setViewTarget(u.stats[1], u.stats[2]);}
			
			turnPhase = 1;
			break;
		case 1:
			
			Unit unit = game.units[indices[actingIndex]];
			
			switch (orders[actingIndex][0]) {
			case EXPLORE:
				game.computeRange(unit);
				
				if (tryCapture(unit)) {
				} else if (tryHealSelf(unit)) {
					
				} else if (tryAttack(unit)) {
					
				} else if (unit.stats[1] == orders[actingIndex][1]
						&& unit.stats[2] == orders[actingIndex][2]) {
					
					endAction();
				} else {
					saveOrder(actingIndex);
					orders[actingIndex][0] = MOVE;
				}
				break;
			case MOVE:
				game.computeRange(unit);
				
				if (tryCapture(unit)) {
					return;
				} else if (tryHealSelf(unit)) {
					return;
				} else if (tryAttack(unit)) {
					return;
				} else if (pendingMoves[actingIndex].size() > 0) {
					
					Vector path = pendingMoves[actingIndex];
					// Move
					int length = path.size();
					
					// A single point left in the path is the target tile itself, so the move order
					// is finished.
					if (length <= 1) {
						// Last move
						releaseRange(path, 0, length);
						restoreState();
						return;}
					
					int dist = -1;
					int limit = 0;
					byte[] m;
					
					// A unit may advance up to stats[30] steps along the path. The farthest
					// enterable step within that limit is chosen.
					if ((limit = unit.stats[30]) > length) {
						limit = length;
					}
					
					for (int i = 0; i < limit; ++i) {
						m = (byte[]) path.elementAt(
									length - 1 - i);
						if (game.canEnterTile(unit, m[0], m[1])) {
							// Found potential 
							dist = i;
						}
					}

					if (dist < 0) {

						// No step of the path can be entered: search again around units
						if (!findPath(unit.stats[1],
								unit.stats[2],
								orders[actingIndex][1],
								orders[actingIndex][2],
								unit,
								true)) {
							
							restoreState();
							return;
						}
						collectPath(path);
						return;
					}
					
					m = (byte[]) path.elementAt(
								length - 1 - dist);
					// This drops the steps that have now been walked, including the chosen one,
					// from the end of the path.
					releaseRange(path, length - dist, dist);
					queueMove(m[0], m[1]);
				} else {
					
					if (!findPath(unit.stats[1],
							unit.stats[2],
							orders[actingIndex][1],
							orders[actingIndex][2],
							unit,
							false)) {
						
						restoreState();
						return;
					}
					collectPath(pendingMoves[actingIndex]);

					if (pendingMoves[actingIndex].size() <= 0) {
						restoreState();
						return;
					}
					break;
				}
				break;
			case ATTACK:
			case JOYSTICK:
				if (tryHealSelf(unit)) {
					return;
				}
				game.computeDamage(unit);
				if (game.targetCount > 0) {
					for (int i = 0; i < 2; ++i) {
						if (game.inRange(unit, game.units[game.targetIds[0]], i)) {
							saveOrder(actingIndex);
							orders[actingIndex][0] = STRIKE;
							orders[actingIndex][8] = (byte) i;
							orders[actingIndex][7] = game.targetIds[0];
							return;
						}
					}
					return;
				}
				if (unit.stats[1] == orders[actingIndex][1]
						&& unit.stats[2] == orders[actingIndex][2]) {
					endAction();
					return;
				}
				saveOrder(actingIndex);
				orders[actingIndex][0] = MOVE;
				break;

			case GUARD:
				// The guard counter counts down once each turn. Only after it runs out does the
				// unit try to return to its post.
				if (orders[actingIndex][3]-- <= 0) {
					byte occupant = game.mapCells[unit.stats[1]][unit.stats[2]][1]; // POS
					game.computeRange(unit);
					game.tracePath(orders[actingIndex][1],
							orders[actingIndex][2]);
					
					if (game.markerCount < 0
							|| !game.canEnterTile(unit,
							orders[actingIndex][1],
							orders[actingIndex][2])) {
						// If the post cannot be reached and the unit's own tile is occupied, the
						// countdown is kept at zero and the unit tries again next turn.
						if (occupant != -1) {
							++orders[actingIndex][3];
							endAction();
							return;
						}
						unit.setMode((short) 0);
						unit.rest();
						restoreOrder(actingIndex);
						endAction();
						return;
					}

					queueMove(orders[actingIndex][1], orders[actingIndex][2]);
					if (occupant != -1) {
						game.units[occupant].setTileValue(occupant);
					}
					restoreOrder(actingIndex);
				} else {
					endAction();
				}
				break;
			case CAPTURE:

				game.capturePiece(unit);
				restoreState();
				break;
			case FOCUS:
				
				Unit other = game.units[
								orders[actingIndex][7]];
				byte sel = orders[actingIndex][8];
				short x, y;
				
				x = other.stats[1];
				y = other.stats[2];
				
				if (game.mapCells[x][y][3] == -1) {
					restoreState();
					return;
				}
				
				if (sel >= 0) {
					orders[actingIndex][0] = STRIKE;
					orders[actingIndex][8] = sel;
					queueMove(targetPos[0], targetPos[1]);
				} else {
					restoreState();
				}
				break;
			case USE_ITEM:
				sel = orders[actingIndex][8];
				short originalHp = unit.stats[22];
				
				unit.applyItemEffects(sel);
				
				game.tickStatusEffect(unit, sel);
				
				restoreState();
				// The previous mode is stored before the screen change so that it can be returned
				// to afterwards.
				game.nextState = game.screenState;
				// The effect shows the change in health from using the item, taken from the health
				// before and after it.
				unit.setEffect(71, unit.stats[22] - originalHp);
				
				game.changeState((short) 54);
				break;
			case STRIKE:
				
				// restoreState sets actingIndex to -1 through endAction, so the index is kept first.
				int cid = actingIndex;
				restoreState();
				game.attackUnits(indices[cid],
						orders[cid][7],
						orders[cid][8]
						);
				break;
			default:
				restoreState();
				break;
			}
			break;
		default:
			super.onStart();
		}
	}
	
	// --- IO ---------------------------------------------------------
	
	private void restoreState() {
		int sel = actingIndex;
		if (savedOrders[sel][0] > 0) {
			for (int j = 2; j >= 0; --j) {
				orders[sel][j] = savedOrders[sel][j];
			}
		} else {
			// Without a saved order, the unit falls back to EXPLORE with its current tile as the
			// goal. When it reaches that tile, its action ends.
			orders[sel][0] = EXPLORE;
			Unit u = game.units[indices[actingIndex]];
			orders[sel][1] = (byte) GameCanvas.pixelToCell(u.posX);
			orders[sel][2] = (byte) GameCanvas.pixelToCell(u.posY);
		}
		savedOrders[sel][0] = 0;
		endAction();
	}
	
	/// Encodes orders table
	public final void save(DataOutputStream stream) {
		try {
			stream.writeByte(size);
			for (int i = size - 1; i >= 0; --i) {
				game.units[indices[i]].save(stream);
				int pos = 1;
				stream.writeByte(orders[i][0]);
				byte count;
				// At least two coordinate bytes are always written. GUARD adds bytes 3 and 4, then
				// the bytes of its fall-back order.
				if ((count = stateSizes[orders[i][0]]) < 2) {
					count = 2;
				}
				for (int j = 0; j < count; ++j) {
					stream.writeByte(orders[i][pos++]);
				}
				if (orders[i][0] == GUARD) {
					for (int j = 0; j < stateSizes[orders[i][4]]; ++j) {
						stream.writeByte(orders[i][pos++]);
					}
				}
				for (int j = 2; j >= 0; --j) {
					stream.writeByte(savedOrders[i][j]);
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}
	
	/// Reads the orders table
	public final void load(DataInputStream stream, boolean full) {
		try {
			size = stream.readByte();
			for (int i = size - 1; i >= 0; --i) {
				byte id = stream.readByte();
				indices[i] = id;
				game.units[indices[i]].load(stream, id, full);
				int pos = 1;
				orders[i][0] = stream.readByte();
				byte count = stateSizes[orders[i][0]];
				// A partial load reads only stateSizes bytes, while save always writes at least
				// two. This only matches data written without the minimum.
				if (full && count < 2) {
					count = 2;
				}
				for (int j = 0; j < count; ++j) {
					orders[i][pos++] = stream.readByte();
				}
				if (orders[i][0] == GUARD) {
					for (int j = 0; j < stateSizes[orders[i][4]]; ++j) {
						orders[i][pos++] = stream.readByte();
					}
				}
				if (full) {
					for (int j = 2; j >= 0; --j) {
						savedOrders[i][j] = stream.readByte();
					}
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}
}
