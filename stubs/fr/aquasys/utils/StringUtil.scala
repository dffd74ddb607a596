// Stand-in for the maker's string helpers.
package fr.aquasys.utils

import java.text.Normalizer

object StringUtil {
  /** Lower case, accents removed. */
  def normalizeString(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase
}
