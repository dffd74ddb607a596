// Stand-in for the maker's job model: the states a job writes in jobs_journal.commentaire.
package fr.aquasys.daeau.job.model

object JobState {
  val ERROR = "error"
  val WARNING = "warning"
  val SUCCESS = "success"
  val NOTHING_TO_DO = "nothing_to_do"
  val ABORTED = "aborted"
}
