package com.quavolin.client.shading.extension;

import com.quavolin.client.shading.ShaderPreprocessor;

/**
 * Mixed into every GlslPreprocessor; only the shader manager's preprocessor hands out one, the others none.
 */
public interface GetShaderPreprocessor {
    default ShaderPreprocessor shine$getShaderPreprocessor() {
        return null;
    }
}
