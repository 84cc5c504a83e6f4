package alraro

/**
 * Result of probing a domain list: the first domain to answer OK, if any, and the others.
 */
data class DomainStatus(val firstOK: String?, val availableDomains: List<String>) {
    fun list(): List<String> = listOfNotNull(firstOK) + availableDomains
}
