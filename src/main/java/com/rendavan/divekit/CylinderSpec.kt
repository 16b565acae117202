/*
 * Describes a diving cylinder model and holds a built-in catalog of them. Each spec stores volume,
 * working pressure, weight and optional physical data. The buoyancy getter prefers a manufacturer
 * empty/full pair and otherwise estimates one from empty weight, volume, pressure and material.
 * The companion's per-maker builders all go through createSpec, which marks entries as built-in
 * and derives a repeatable id from brand, name, variant and pressure; each builder then sets the
 * extra fields its maker's data carries, and the catalog list is built once, on the first read of
 * builtIn.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * All constructor properties are serialized; the computed getters below have no backing field, so
 * they are not written. A spec made by hand gets its id from newId(), while catalog entries
 * replace it with a stable one. Only name, waterVolume and workingPressure have no default.
 */
@Serializable
data class CylinderSpec(
    var id: String = newId(),
    var brand: String = "",
    var name: String,
    var variant: String = "",
    var waterVolume: Double,
    var workingPressure: Double,
    var emptyWeight: Double? = null,
    var material: TankMaterial = TankMaterial.steel,
    var buoyancyEmpty: Double? = null,
    var buoyancyFull: Double? = null,
    var isBuiltIn: Boolean = false,
    var partNumber: String = "",
    var ratedCubicFeet: Double? = null,
    var diameterMM: Double? = null,
    var lengthMM: Double? = null,
    var buoyancyIncludesValve: Boolean = false,
    var thread: String = "",
    var logo: String = "",
) {
    /**
     * Joins only the non-empty parts with single spaces, so an empty variant leaves no double
     * space. For example, brand "Luxfer", name "S80" and variant "LAL80" give "Luxfer S80 LAL80".
     * If all three parts are empty, the result is an empty string.
     */
    val displayName: String
        get() = listOf(brand, name, variant).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * True only when both manufacturer figures exist; a single value counts as absent, and
     * buoyancy then ignores it.
     */
    val hasManufacturerBuoyancy: Boolean
        get() = buoyancyEmpty != null && buoyancyFull != null

    /**
     * Returns the manufacturer pair when both values are set, passing false as the third argument.
     * Otherwise, if an empty weight is known, it calls Buoyancy.estimate and passes true; with
     * neither it returns null. Every catalog entry has an empty weight, so built-ins never yield
     * null here. Entries without a pair, such as the BTS, ECS and createJapanAqualung rows, take
     * the estimate path.
     */
    val buoyancy: SpecBuoyancy?
        get() {
            if (buoyancyEmpty != null && buoyancyFull != null)
                return SpecBuoyancy(buoyancyEmpty!!, buoyancyFull!!, false)
            if (emptyWeight != null) {
                // The estimate's first value goes in the empty slot and the second in the full
                // slot, the same order as the manufacturer branch above.
                val result = Buoyancy.estimate(emptyWeight!!, waterVolume, workingPressure, material)
                return SpecBuoyancy(result.first, result.second, true)
            }
            return null
        }

    companion object {
        /**
         * One constant serves as both the alias table key and the brand of the createJapanAqualung
         * entries, so the two stay in step.
         */
        const val japanAqualung = "Japan Aqualung"

        /**
         * Maps a canonical brand to its other spellings; only this one brand has aliases.
         */
        val brandAliases: Map<String, List<String>> = mapOf(
            japanAqualung to listOf(
                "Aqualung", "Aqua Lung",
                "アクアラング", "日本アクアラング", "日本AQUALUNG",
            ),
        )

        /**
         * Returns the canonical name first, then its aliases. An unknown brand gives a one-element
         * list, so "Faber" yields ["Faber"], while japanAqualung yields six names.
         */
        fun brandNames(brand: String): List<String> = listOf(brand) + (brandAliases[brand] ?: emptyList())

        /**
         * Uses Double.toString, so 207.0 becomes "207.0". This text goes into the id key, so
         * changing the format would change every built-in id.
         */
        private fun formatDecimal(v: Double): String = v.toString()

        // Deterministic UUID-shaped id derived from the key, so built-in specs keep the same id across runs.
        private fun stableID(s: String): String {
            // Keeps two independent 64-bit running values over the UTF-8 bytes. The value a is
            // xored with each byte and then multiplied; b has each byte added and then multiplied.
            // Unsigned multiplication wraps modulo 2^64, so overflow simply becomes part of the
            // mixing.
            val h1 = 1469598103934665603uL
            val p1 = 1099511628211uL
            val h2 = 1099511628211uL
            val p2 = 6364136223846793005uL
            var a = h1
            var b = h2
            for (byte in s.toByteArray(Charsets.UTF_8)) {
                // Each byte goes through toUByte first, so a non-ASCII UTF-8 byte maps into
                // 128..255 instead of sign-extending into a huge value.
                a = (a xor byte.toUByte().toULong()) * p1
                b = (b + byte.toUByte().toULong()) * p2
            }
            // Each value is padded to 16 hex digits, so the string is always exactly 32
            // characters. The fixed substring cuts on the next line rely on that length, and a
            // short unpadded hash would make them throw.
            val hex = a.toString(16).padStart(16, '0') + b.toString(16).padStart(16, '0')
            // Cuts the 32 digits into 8-4-4-4-12 groups joined by hyphens, the UUID layout.
            val raw = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32)
            return raw.uppercase()
        }

        /**
         * Every catalog entry is built here. The id key is brand|name|variant|pressure, for
         * example "Catalina|S80||207.0". Volume, weight and material are not part of the key, so
         * editing them keeps an entry's id, while changing the name, variant or pressure gives it
         * a new one. Two entries that match in all four key parts would share an id.
         */
        private fun createSpec(
            brand: String, name: String, variant: String = "", v: Double, p: Double, w: Double, mat: TankMaterial,
            be: Double? = null, bf: Double? = null,
        ): CylinderSpec = CylinderSpec(
            id = stableID("$brand|$name|$variant|${formatDecimal(p)}"),
            brand = brand, name = name, variant = variant, waterVolume = v, workingPressure = p,
            emptyWeight = w, material = mat, buoyancyEmpty = be, buoyancyFull = bf, isBuiltIn = true,
        )

        /**
         * Builds Luxfer rows. The variant is the part number, with the note appended after a space
         * when it is non-empty, so "LALN80" plus a note becomes "LALN80" followed by that note.
         * The listed buoyancy is flagged as including the valve.
         */
        private fun lux(
            name: String, part: String, note: String, v: Double, p: Double,
            cuft: Double, dia: Double, len: Double, w: Double, be: Double, bf: Double,
        ): CylinderSpec {
            val s = createSpec(
                brand = "Luxfer", name = name, variant = if (note.isEmpty()) part else "$part $note",
                v = v, p = p, w = w, mat = TankMaterial.aluminum, be = be, bf = bf,
            )
            // createSpec has no parameters for these fields, so they are set after construction;
            // none of them feed the id.
            s.partNumber = part; s.ratedCubicFeet = cuft; s.diameterMM = dia
            s.lengthMM = len; s.buoyancyIncludesValve = true
            return s
        }

        /**
         * Builds Luxfer Europe rows, which differ from lux in several ways: cuft comes before
         * volume, pressure sits near the end, the thread is recorded, and buoyancyIncludesValve
         * stays false. Because the part number is the variant, M18 and M25 versions of the same
         * size keep separate ids.
         */
        private fun luxEU(
            name: String, part: String, cuft: Double, v: Double, dia: Double, len: Double,
            w: Double, thread: String, pressure: Double, be: Double, bf: Double,
        ): CylinderSpec {
            val s = createSpec(
                brand = "Luxfer Europe", name = name, variant = part,
                v = v, p = pressure, w = w, mat = TankMaterial.aluminum, be = be, bf = bf,
            )
            s.partNumber = part; s.ratedCubicFeet = cuft; s.diameterMM = dia
            s.lengthMM = len; s.thread = thread
            return s
        }

        /**
         * Builds steel Faber rows at 237.0 bar unless a pressure is given. The part doubles as the
         * variant, so rows without one have an empty variant and an id key that depends on name
         * and pressure alone.
         */
        private fun faber(
            name: String, cuft: Double, v: Double, dia: Double, len: Double,
            w: Double, be: Double, bf: Double, part: String = "", pressure: Double = 237.0,
        ): CylinderSpec {
            val s = createSpec("Faber", name, part, v, pressure, w, TankMaterial.steel, be, bf)
            s.partNumber = part; s.ratedCubicFeet = cuft; s.diameterMM = dia
            s.lengthMM = len; s.buoyancyIncludesValve = true
            return s
        }

        /**
         * Builds Metal Impact rows, which leave partNumber empty and pass the note as the variant.
         */
        private fun mi(
            name: String, note: String, cuft: Double, v: Double, p: Double,
            dia: Double, len: Double, w: Double, be: Double, bf: Double,
        ): CylinderSpec {
            val s = createSpec("Metal Impact", name, note, v, p, w, TankMaterial.aluminum, be, bf)
            s.ratedCubicFeet = cuft; s.diameterMM = dia; s.lengthMM = len; s.buoyancyIncludesValve = true
            return s
        }

        /**
         * Fixes pressure at 200.0 bar, diameter at 190 mm and material at steel. No buoyancy pair
         * is given, so buoyancy for these entries is always estimated from the weight w.
         */
        private fun createJapanAqualung(name: String, v: Double, w: Double, len: Double): CylinderSpec {
            val s = createSpec(japanAqualung, name, "", v, 200.0, w, TankMaterial.steel)
            s.diameterMM = 190.0; s.lengthMM = len; s.buoyancyIncludesValve = true
            return s
        }

        /**
         * Built on first access and reused afterwards; the default lazy mode synchronizes that
         * first build. Every read returns the same spec instances, and their properties are var,
         * so a change made through this list is seen by all later readers. Argument order differs
         * per builder: lux takes name, part, note, v, p, cuft, dia, len, w, be, bf, while faber
         * and mi put cuft before volume.
         */
        val builtIn: List<CylinderSpec> by lazy {
            // Rows are grouped by maker. Positional createSpec rows read brand, name, variant,
            // volume, pressure, empty weight, material. BTS "12 L" appears three times with
            // different variants, and the variants keep their ids distinct.
            listOf(
                createSpec("Catalina", "C100", "", 13.2, 228.0, 19.1, TankMaterial.aluminum, be = 1.0, bf = -2.36),
                createSpec("Catalina", "S80", "", 11.1, 207.0, 14.2, TankMaterial.aluminum, be = 1.86, bf = -0.73),
                createSpec("Catalina", "S63", "", 9.0, 207.0, 12.2, TankMaterial.aluminum, be = 0.82, bf = -1.27),
                createSpec("Catalina", "S53", "", 7.6, 207.0, 11.4, TankMaterial.aluminum, be = 0.05, bf = -1.72),
                createSpec("Catalina", "S40", "", 5.8, 207.0, 7.3, TankMaterial.aluminum, be = 0.64, bf = -0.68),
                createSpec("Catalina", "S30", "", 4.3, 207.0, 6.2, TankMaterial.aluminum, be = -0.09, bf = -1.09),
                createSpec("Catalina", "S19", "", 2.7, 207.0, 3.5, TankMaterial.aluminum, be = -0.09, bf = -0.68),
                lux("S6", "LAL06", "", 0.9, 207.0, 6.1, 81.0, 283.0, 1.2, -0.41, -0.63),
                lux("S13", "LAL13", "", 1.9, 207.0, 13.2, 111.0, 333.0, 2.7, -0.32, -0.8),
                lux("S19", "LAL19", "", 2.9, 207.0, 19.9, 112.0, 472.0, 3.6, 0.07, -0.6),
                lux("S30", "LAL30", "", 4.3, 207.0, 30.0, 133.0, 490.0, 5.6, 0.18, -0.68),
                lux("S40", "LAL40", "", 5.7, 207.0, 40.0, 133.0, 625.0, 6.9, 1.37, -0.32),
                lux("S50", "LAL50", "", 6.9, 207.0, 48.4, 175.0, 483.0, 9.7, 0.66, -1.13),
                lux("S63", "LAL63", "", 9.0, 207.0, 63.0, 184.0, 555.0, 12.2, 1.16, -1.1),
                lux("S80", "LAL80", "", 11.1, 207.0, 77.4, 184.0, 662.0, 14.3, 2.02, -0.8),
                lux("N80", "LALN80", "中性", 10.3, 228.0, 77.4, 184.0, 655.0, 16.0, 0.84, -2.59),
                lux("S100", "LAL100", "", 13.2, 228.0, 98.8, 203.0, 665.0, 18.6, 1.43, -2.1),
                lux("W106", "LALW106", "环箍缠绕", 11.1, 300.0, 105.2, 188.0, 663.0, 15.3, 1.43, -2.18),
                faber("HP80", 81.7, 10.2, 184.0, 530.0, 13.0, -0.79, -3.65),
                faber("HP100", 101.3, 12.9, 184.0, 645.0, 15.6, -0.27, -3.81),
                faber("HP120", 120.1, 15.3, 184.0, 745.0, 17.8, 0.29, -4.0),
                faber("HP117", 117.8, 15.0, 203.0, 615.0, 17.7, 0.07, -4.13),
                faber("HP133", 135.5, 17.0, 203.0, 680.0, 19.4, 0.66, -4.11),
                faber("HP15", 15.0, 2.0, 100.0, 360.0, 2.99, -0.55, -1.1, "FX15DV"),
                faber("HP23", 23.0, 3.0, 100.0, 495.0, 3.9, -0.3, -1.2, "FX23DV"),
                faber("HP71", 71.0, 9.0, 171.0, 540.0, 11.2, -0.64, -3.16, "FX71DVB"),
                faber("HP149", 149.0, 19.0, 204.0, 750.0, 21.27, 1.07, -4.27, "FX149DVB"),
                faber("LP27", 27.0, 4.0, 139.0, 367.0, 5.31, -0.49, -1.34, "L27DV", pressure = 182.0),
                faber("LP50", 50.0, 8.0, 140.0, 640.0, 8.57, 0.56, -1.1, "L50DVB", pressure = 182.0),
                faber("LP85", 85.0, 13.0, 178.0, 660.0, 14.15, 1.05, -1.72, "L85DVB", pressure = 182.0),
                faber("LP95", 95.0, 15.0, 204.0, 605.0, 16.87, 0.77, -2.44, "L95DVB", pressure = 182.0),
                faber("LP108", 108.0, 17.0, 204.0, 680.0, 18.6, 1.35, -2.28, "L108DVB", pressure = 182.0),
                faber("LP120", 120.0, 19.0, 204.0, 745.0, 20.37, 1.85, -2.21, "L120DVB", pressure = 182.0),
                luxEU("0.35 L", "A437/1/Y", 3.0, 0.35, 60.0, 250.0, 0.85, "M18", 300.0, -0.15, -0.28),
                luxEU("0.4 L", "A887/1/Y", 3.0, 0.4, 60.0, 255.0, 0.70, "M18", 232.0, 0.01, -0.10),
                luxEU("0.5 L", "A275/1/Y", 4.0, 0.5, 68.0, 245.0, 0.84, "M18", 200.0, 0.00, -0.12),
                luxEU("1 L", "A424/1/Y", 7.0, 1.0, 102.0, 240.0, 1.68, "M18", 200.0, 0.38, 0.14),
                luxEU("1.5 L", "A896/1/Y", 12.0, 1.5, 111.0, 295.0, 2.70, "M18", 232.0, 0.06, -0.36),
                luxEU("1.5 L", "A885/1/Y", 12.0, 1.5, 111.0, 295.0, 2.70, "M25", 232.0, 0.06, -0.36),
                luxEU("S40", "P3403V", 40.0, 5.7, 140.0, 585.0, 7.20, "M25", 207.0, 1.71, 0.29),
                luxEU("S50", "P3258V", 48.0, 7.0, 152.0, 595.0, 8.61, "M25", 200.0, 2.04, 0.36),
                luxEU("S80", "P3404V", 80.0, 10.6, 180.0, 660.0, 13.70, "M25", 217.0, 2.81, 0.05),
                luxEU("S80", "P3405V", 80.0, 10.6, 180.0, 660.0, 13.70, "3/4 NPSM", 217.0, 2.81, 0.05),
                luxEU("S100", "P3413V", 100.0, 13.2, 203.0, 684.0, 19.25, "3/4 NPSM", 220.0, 2.42, -1.06),
                mi("AL06", "", 5.8, 0.8, 207.0, 81.0, 277.0, 1.2, -0.51, -0.7),
                mi("AL08", "", 7.6, 1.5, 139.0, 111.0, 274.0, 1.72, 0.97, 0.68),
                mi("AL13", "", 12.8, 1.8, 207.0, 112.0, 323.0, 2.7, -0.06, -0.5),
                mi("AL19", "", 18.3, 2.6, 207.0, 112.0, 438.0, 3.6, -0.16, -0.8),
                mi("AL30", "", 29.1, 4.2, 207.0, 133.0, 495.0, 5.6, 0.31, -0.7),
                mi("AL40", "", 38.8, 5.5, 207.0, 133.0, 633.0, 6.9, 0.87, -0.5),
                mi("AL50", "", 49.5, 7.1, 207.0, 175.0, 493.0, 9.8, 0.71, -1.0),
                mi("AL63", "", 61.0, 8.7, 207.0, 184.0, 556.0, 12.3, 0.64, -1.0),
                mi("AL72", "", 70.0, 10.0, 207.0, 175.0, 660.0, 12.6, 2.01, -0.4),
                mi("AL80", "", 77.5, 11.1, 207.0, 184.0, 663.0, 14.5, 1.97, -0.7),
                mi("ALN80", "中性", 76.2, 10.0, 228.0, 184.0, 645.0, 15.2, 0.79, -1.9),
                mi("AL100", "", 98.2, 12.9, 228.0, 203.0, 667.0, 19.1, 1.0, -2.4),
                createSpec("POWERGX Inc.", "6L", "", 6.0, 200.0, 7.2, TankMaterial.aluminum).apply {
                    // These fields are set with apply because createSpec takes no such parameters;
                    // with no buoyancy pair, this entry's buoyancy is estimated.
                    partNumber = "6L Diving Cylinder Set"; diameterMM = 140.0; lengthMM = 629.0
                },
                createSpec("BTS", "1 L", "", 1.0, 200.0, 1.7, TankMaterial.steel),
                createSpec("BTS", "3 L", "", 3.0, 232.0, 4.7, TankMaterial.steel),
                createSpec("BTS", "5 L", "", 5.0, 232.0, 5.7, TankMaterial.steel),
                createSpec("BTS", "7 L", "", 7.0, 232.0, 8.8, TankMaterial.steel),
                createSpec("BTS", "8 L", "", 8.0, 232.0, 10.4, TankMaterial.steel),
                createSpec("BTS", "8.5 L", "", 8.5, 232.0, 10.4, TankMaterial.steel),
                createSpec("BTS", "10 L", "", 10.0, 232.0, 12.4, TankMaterial.steel),
                createSpec("BTS", "12 L", "长瓶", 12.0, 232.0, 14.5, TankMaterial.steel),
                createSpec("BTS", "12 L", "凹底", 12.0, 232.0, 15.1, TankMaterial.steel),
                createSpec("BTS", "12 L", "短瓶", 12.0, 232.0, 15.4, TankMaterial.steel),
                createSpec("BTS", "15 L", "", 15.0, 232.0, 18.1, TankMaterial.steel),
                createSpec("BTS", "16 L", "", 16.0, 232.0, 19.5, TankMaterial.steel),
                createSpec("BTS", "18 L", "", 18.0, 232.0, 20.5, TankMaterial.steel),
                createSpec("BTS", "20 L", "", 20.0, 232.0, 22.0, TankMaterial.steel),
                createSpec("BTS", "3 L", "300 bar", 3.0, 300.0, 4.7, TankMaterial.steel),
                createSpec("BTS", "7 L", "300 bar", 7.0, 300.0, 9.5, TankMaterial.steel),
                createSpec("BTS", "10 L", "300 bar", 10.0, 300.0, 15.4, TankMaterial.steel),
                createSpec("BTS", "12 L", "300 bar", 12.0, 300.0, 17.8, TankMaterial.steel),
                createSpec("BTS", "0.85 L", "铝", 0.85, 200.0, 1.2, TankMaterial.aluminum),
                createSpec("BTS", "1.5 L", "铝", 1.5, 232.0, 2.6, TankMaterial.aluminum),
                createSpec("BTS", "3 L", "铝", 3.0, 232.0, 4.5, TankMaterial.aluminum),
                createSpec("BTS", "S40", "铝", 5.7, 207.0, 6.9, TankMaterial.aluminum),
                createSpec("BTS", "7 L", "铝", 7.0, 200.0, 9.0, TankMaterial.aluminum),
                createSpec("BTS", "10 L", "铝", 10.0, 200.0, 12.4, TankMaterial.aluminum),
                createSpec("BTS", "S80", "铝", 11.1, 207.0, 14.3, TankMaterial.aluminum),
                createSpec("ECS", "8.5 L", "凹底", 8.5, 232.0, 11.0, TankMaterial.steel),
                createSpec("ECS", "10 L", "", 10.0, 232.0, 12.2, TankMaterial.steel),
                createSpec("ECS", "12 L", "凹底", 12.0, 232.0, 14.5, TankMaterial.steel),
                createSpec("ECS", "12 L", "300 bar", 12.0, 300.0, 17.0, TankMaterial.steel),
                createJapanAqualung("8 L", 8.0, 12.8, 516.0),
                createJapanAqualung("10 L", 10.0, 14.6, 591.0),
                createJapanAqualung("12 L", 12.0, 16.3, 671.0),
                createJapanAqualung("14 L", 14.0, 18.1, 746.0),
            )
        }
    }
}
