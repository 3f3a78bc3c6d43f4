// Stand-in for the game's (or its loader's) net.minecraft.server.packs.resources.Resource, for corpsebound's build and runs.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public interface Resource {
    InputStream m_215507_() throws IOException;

    default BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }
}
