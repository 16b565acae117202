/*
 * Sorts stored profiles into library and machine lists, and inserts named copies next to their
 * source.
 */
package com.rendavan.divekit

object ProfileLibrary {
    /**
     * Items in the wrong list move across unless one with the same id is already there, so each
     * list's own entries win on duplicate ids. An empty profile list gets a default OC profile.
     */
    fun migrate(profiles: List<DiveProfile>, machines: List<DiveProfile> = emptyList()): ProfileMigration {
        val libraryProfiles = profiles.filterNot { it.isMachine }.toMutableList()
        val libraryMachines = machines.filter { it.isMachine }.toMutableList()
        profiles.filter { it.isMachine }.forEach { item -> if (libraryMachines.none { it.id == item.id }) libraryMachines += item }
        machines.filterNot { it.isMachine }.forEach { item -> if (libraryProfiles.none { it.id == item.id }) libraryProfiles += item }
        if (libraryProfiles.isEmpty()) libraryProfiles += DiveProfile.defaultOC()
        return ProfileMigration(libraryProfiles, libraryMachines)
    }

    /**
     * When the id is absent, the list comes back unchanged with null. Otherwise the copy goes
     * right after the original in a new list.
     */
    fun duplicating(id: String, list: List<DiveProfile>, name: (DiveProfile) -> String): Pair<List<DiveProfile>, DiveProfile?> {
        val index = list.indexOfFirst { it.id == id }
        if (index < 0) return list to null
        val duplicate = list[index].duplicated(name(list[index]))
        return list.toMutableList().apply { add(index + 1, duplicate) } to duplicate
    }
}
