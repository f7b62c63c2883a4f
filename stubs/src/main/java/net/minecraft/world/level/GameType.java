// Stand-in for Minecraft's GameType: only the members this mod calls (a player's game mode, as sent in player-info packets).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0),
    CREATIVE(1),
    SPECTATOR(3);

    private final int id;

    GameType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
