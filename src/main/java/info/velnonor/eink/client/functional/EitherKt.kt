/*
 * Adds chaining helpers to Either. Each one runs its function only on a Right, or only on a Left
 * for onFailure, and otherwise passes the Left through.
 */
@file:JvmName("EitherKt")

package info.velnonor.eink.client.functional

fun <A, B, C> ((A) -> B).c(f: (B) -> C): (A) -> C =
    { r: A -> f(this(r)) }

fun <T, L, R> Either<L, R>.flatMap(fn: (R) -> Either<L, T>): Either<L, T> =
    when (this) {
        is Either.Left -> Either.Left<L>(this.failure)
        is Either.Right -> fn(this.right)
    }

/**
 * Composes fn with the member right() so that its result is wrapped before flatMap runs; for
 * example, Right(2) with { it * 3 } gives Right(6), while a Left stays Left.
 */
fun <T, L, R> Either<L, R>.map(fn: (R) -> T): Either<L, T> =
    fn.c(this::right).let { g -> this.flatMap(g) }

fun <L, R> Either<L, R>.getOrElse(value: R): R =
    if (this is Either.Right) this.right
    else value

suspend fun <L, R> Either<L, R>.onFailure(fn: suspend (L) -> Unit): Either<L, R> {
    (this as? Either.Left<L>)?.also { fn(it.failure) }
    return this
}

suspend fun <L, R> Either<L, R>.onSuccess(fn: suspend (R) -> Unit): Either<L, R> {
    (this as? Either.Right<R>)?.also { fn(it.right) }
    return this
}

suspend infix fun <L, R, R2> Either<L, R>.carryOn(nextBlock: suspend (a: R) -> Either<L, R2>): Either<L, R2> =
    when (this) {
        is Either.Left -> this
        is Either.Right -> nextBlock(this.right)
    }
