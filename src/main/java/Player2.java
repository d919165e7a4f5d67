/*
 * Keeps one player's list of unit slots in the shared GameCanvas unit array and runs per-unit
 * operations over the first size entries of indices. collectIndices or load must fill that list
 * before the other loops read it. save writes a count, then the in-play units; load reads a count,
 * then a slot byte and that unit's data for each entry.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Player2 {

	public short turnPhase;
	public byte[] indices;

	public int actingIndex;
	public byte[] allied;

	public void onStart() {}
	public void onResume() {}
	public void startTurn() {}

	public void restAll() {
		for (int i = size-1; i >= 0; i--)
			game.units[indices[i]].rest(); }

	public void onAttacked(Unit target, Unit attacker) {}

	// A unit in mode 0 has not acted yet this turn.
	public final boolean isComplete() {
		for (int i = size-1; i >= 0; i--)
			if (game.units[indices[i]].stats[26]==0) return false;
		return true; }

	// A map piece's template effects hold for its owner's units, as refreshDerived applies them.
	public final void applyPieceEffects(byte template) {
		for (int i = size-1; i >= 0; i--)
			game.units[indices[i]].applyEffects(game.pieceTemplates[template], 7); }

	public final void removePieceEffects(byte template) {
		for (int i = size-1; i >= 0; i--)
			game.units[indices[i]].removeEffects(game.pieceTemplates[template], 7); }

	private int ownerId;
	public static GameCanvas game;
	
	public Player2(int owner) {
		ownerId = owner;
		indices = new byte[26];
		turnPhase = 10; 
		game = GameCanvas.instance; 
		allied = new byte[3];
		// A player always counts as allied with itself, and isAllied reads this through the unit
		// owner's table.
		allied[ownerId] = 1; }

	public int size;
	
	// stats[3] holds the id of the player owning the unit
	public void collectIndices() {
		Player2 player = this;
		size = 0;
		// Scans slots 39 down to 0, so indices ends up in descending slot order; at most 26 owned
		// units fit.
		for (int i = 39; i >= 0; i--)
		if (game.units[i].stats[3]==player.ownerId) 
			player.indices[player.size++] = (byte) i; }

	public final boolean isAllied(Unit unit) { 
		if (game.squads[unit.stats[3]].allied[ownerId]==1) { return true; } else {
			return false; } }

	public final int countActive() { int total = 0;
		for (int i = size-1; i >= 0; i--) { if (game.units[indices[i]].isInPlay()) { total++; }}
			return total; }

	public void save(DataOutputStream stream) { 
		try { Unit unit;
			// Counts only units in play, so this can be less than size.
			stream.writeByte(countActive());
			for (int i = size-1; i >= 0; i--) {
				if ((unit=game.units[indices[i]]).isInPlay()) unit.save(stream); }
		} catch (Exception e) {} }

	public void load(DataInputStream stream, boolean full) { try { 
		// Errors are swallowed, so a failed read leaves size as read and only some entries filled.
		size = stream.readByte();
		for (int i = size-1; i >= 0; i--) {
			byte unit = stream.readByte();
			game.units[unit].load(stream, unit, full); indices[i] = unit; }
	} catch (Exception e) {} } }
