package bd.domainentities.core

import bd.dbentities.core.DataStore

/** The system part of the host's data store (sample types, references, settings). */
class SystemStore(val systemData: DataStore)
