package pt.aldalor.cascaiscidade.networking

/**
 * One row of the networking list. option1 is the company and option2 the job title, as UserDetail
 * shows them.
 */
class User {
    /**
     * A field absent from the source stays at 0 or null.
     */
    var id = 0
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    var picture: String? = null
    var option1: String? = null
    var option2: String? = null
}
