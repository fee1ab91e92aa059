// Stand-in for Minecraft's ClientLevel: the loaded level, only checked for presence.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
