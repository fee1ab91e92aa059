// Stand-in for Blaze3D's VertexFormat: a named list of vertex elements.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(String name, List<String> elements) {
}
