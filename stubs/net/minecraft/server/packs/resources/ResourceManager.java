// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager, for corpsebound's build and runs.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);

    default InputStream m_215595_(ResourceLocation location) throws IOException {
        return m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString())).m_215507_();
    }

    /** The packs here are the class path: "assets" for the client's resources, "data" for the server's. */
    static ResourceManager ofClasspath(String root) {
        return location -> {
            URL url = ResourceManager.class.getClassLoader()
                    .getResource(root + "/" + location.m_135827_() + "/" + location.m_135815_());
            return url == null ? Optional.empty() : Optional.of(url::openStream);
        };
    }
}
