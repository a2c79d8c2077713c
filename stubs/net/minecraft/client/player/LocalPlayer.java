// Plain stand-in for the host's (Minecraft's) LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    /** connection. */
    public final ClientPacketListener f_108617_;
    /** input. */
    public Input f_108618_ = new Input();

    /** Host side: the local player in the given level, talking to the server through the connection. */
    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    /** isCreative: creative players build instantly. */
    @Override
    public boolean m_7500_() {
        return m_150110_().f_35937_;
    }

    /** closeContainer: tells the server, then goes back to the inventory menu. */
    @Override
    public void m_6915_() {
        if (f_108617_ != null) {
            f_108617_.closeContainer();
        }
        super.m_6915_();
    }
}
