package br.com.bb.horus.core.util

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success, Try}

private[core] object DevUtil {

  /**
   * Waits up to timeout milliseconds for the future, which is built inside the wait, and gives its
   * outcome, a failure to build it or the timeout as a Try.
   */
  def futureSync[T](future: => Future[T])(timeout: Int): Try[T] = futureSync(future, timeout.toLong)

  def futureSync[T](future: => Future[T], timeout: Long): Try[T] =
    Try(Await.result(future, timeout.milliseconds))

  def futureToFutureTry[T](future: Future[T]): Future[Try[T]] =
    future.map(Success(_)).recover { case error => Failure(error) }
}
