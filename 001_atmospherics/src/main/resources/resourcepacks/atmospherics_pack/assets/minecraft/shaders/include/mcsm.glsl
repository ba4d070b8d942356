// Atmospherics: reads what the mod packs into each cloud vertex (CloudRendererMixin).
// Colour alpha: 0xFF = plain cloud; 0x80 set = vanilla layer (bits 3-5 distance, bits 0-2 horizon haze);
// 0xC0 set = story cloud (bits 0-5 opacity, 0-62). Cell height: flags in the fraction, scaled by 2^20.

const float MCSM_CELL_Y_SCALE = 1048576.0;

int mcsm_alphaByte(float alpha) {
    return int(alpha * 255.0 + 0.5);
}

bool mcsm_isStoryCloud(float alpha) {
    int a = mcsm_alphaByte(alpha);
    return a != 0xFF && (a & 0xC0) == 0xC0;
}

float mcsm_opacity(float alpha) {
    return mcsm_isStoryCloud(alpha) ? float(mcsm_alphaByte(alpha) & 0x3F) / 62.0 : 1.0;
}

float mcsm_horizonHaze(float alpha) {
    int a = mcsm_alphaByte(alpha);
    return (a == 0xFF || mcsm_isStoryCloud(alpha)) ? 0.0 : float(a & 0x07) / 7.0;
}

int mcsm_cellFlags(float cellY) {
    return int(fract(cellY) * MCSM_CELL_Y_SCALE + 0.5);
}
