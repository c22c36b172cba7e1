/*
 * Holds either a failure value (Left) or a success value (Right), and lets callers branch on which
 * one it is through the fold methods, either directly or from coroutines.
 */
package info.velnonor.eink.client.functional

sealed class Either<out L, out R> {

    data class Left<out L>(
        val failure: L
    ) : Either<L, Nothing>()

    data class Right<out R>(
        val right: R
    ) : Either<Nothing, R>()

    val isRight get() = this is Right
    val isLeft get() = this is Left
    /**
     * Gives null both for a Left and for a Right whose value is itself null.
     */
    val rightOrNull: R? get() = if (this is Right) this.right else null

    fun <L> left(a: L) =
        Left(a)

    fun <R> right(b: R) =
        Right(b)

    /**
     * Calls fnR only on a Right and discards its result; on a Left it does nothing.
     */
    fun foldRight(fnR: (R) -> Any) {
        if (this is Right) fnR(this.right)
    }

    fun foldLeft(fnL: (L) -> Any) {
        if (this is Left) fnL(this.failure)
    }

    suspend fun foldLeftAsync(fnL: suspend (L) -> Any) {
        if (this is Left) fnL(this.failure)
    }

    suspend fun <T> foldAsync(fnL: suspend (a: L) -> T, fnR: suspend (b: R) -> T): T =
        when (this) {
            is Left -> fnL(this.failure)
            is Right -> fnR(this.right)
        }

    fun <T> fold(fnL: (a: L) -> T, fnR: (b: R) -> T): T =
        when (this) {
            is Left -> fnL(this.failure)
            is Right -> fnR(this.right)
        }

    /**
     * Throws ClassCastException when called on a Right.
     */
    fun asLeft() = this as Left<L>
}
