package bd.dbentities.io

/** A failure caused by the user's input; its message is shown to the user. */
class UserInputException(message: String) extends RuntimeException(message)
