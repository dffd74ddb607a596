package domain

import model.Job
import play.api.libs.json.{Json, Reads}

/** A job as callers send it: its id is absent when the job is new. */
object JobInput {
  implicit val reads: Reads[Job] = Json.using[Json.WithDefaultValues].reads[Job]
}
