/*
 * Creates and registers the mod's six desert weather sound events under the "atmospherics"
 * namespace. Each constant is built once when the class initialises, and register() then adds the
 * same instances to the built-in sound event registry, so it must run during startup before any of
 * them is played.
 */
package com.briletro.atmospherics.sound;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class AtmosphericsSounds {
   public static final SoundEvent WEATHER_DESERT_RAIN_START = create("weather.desert_rain_start");
   public static final SoundEvent WEATHER_DESERT_RAIN_LOOP = create("weather.desert_rain_loop");
   public static final SoundEvent WEATHER_DESERT_RAIN = create("weather.desert_rain");
   public static final SoundEvent WEATHER_DESERT_THUNDER_START = create("weather.desert_thunder_start");
   public static final SoundEvent WEATHER_DESERT_THUNDER_LOOP = create("weather.desert_thunder_loop");
   public static final SoundEvent WEATHER_DESERT_THUNDER = create("weather.desert_thunder");

   private AtmosphericsSounds() {
   }

   /**
    * Each path here must match the one its constant was created with; otherwise the registry key
    * would differ from the event's own location.
    */
   public static void register() {
      register("weather.desert_rain_start", WEATHER_DESERT_RAIN_START);
      register("weather.desert_rain_loop", WEATHER_DESERT_RAIN_LOOP);
      register("weather.desert_rain", WEATHER_DESERT_RAIN);
      register("weather.desert_thunder_start", WEATHER_DESERT_THUNDER_START);
      register("weather.desert_thunder_loop", WEATHER_DESERT_THUNDER_LOOP);
      register("weather.desert_thunder", WEATHER_DESERT_THUNDER);
   }

   /**
    * A variable-range event has no fixed audible distance; how far it carries follows from the
    * volume it is played at.
    */
   private static SoundEvent create(String path) {
      return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("atmospherics", path));
   }

   private static void register(String path, SoundEvent event) {
      Registry.register(BuiltInRegistries.SOUND_EVENT, Identifier.fromNamespaceAndPath("atmospherics", path), event);
   }
}
