package net.dortenia.fmekran

/**
 * Both nested classes are empty and have no members.
 */
class Api {

    class Medya

    class MenuAlani
}
