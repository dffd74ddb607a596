package dao.itf

import model.Job

/**
 * find is overloaded four ways; find(id, login) and find(name, login) differ only in the type of
 * their first argument, Long or String.
 */
trait JobDao {
  def insert(job: Job): Option[Long]
  def update(job: Job): Unit
  def delete(id: Long, login: String): Int
  def find(id: Long, login: String): Option[Job]
  def find(id: Long): Option[Job]
  def find(login: String): Seq[Job]
  def findByType(jobType: String, login: String): Seq[Job]
  def getAll(): Seq[Job]
  def getAllByType(jobType: String): Seq[Job]
  def findId(id: Long): Option[Job]
  def find(name: String, login: String): Option[Job]
  def getAllQualityJob(): Seq[Job]
}
