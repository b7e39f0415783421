/*
 * Names the three screens the kitchen display can show.
 */
package sk.galderen.kds.model

enum class KdsScreen { Login, SelectStore, Board }
