package bd.domainentities.core

/** The host refused access to an entity; longMessage is the host's explanation. */
class EntityAccessException(val longMessage: String) extends RuntimeException(longMessage)
