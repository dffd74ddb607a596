import com.google.inject.AbstractModule
import dao.itf.{JobDao, JobExecutionDao, JobLogDao}
import dao.{AnormJobDao, AnormJobExecutionDao, AnormJobLogDao}

/** Play loads this module by its name: it binds the DAO traits to their Anorm classes. */
class Module extends AbstractModule {
  override def configure(): Unit = {
    bind(classOf[JobDao]).to(classOf[AnormJobDao])
    bind(classOf[JobExecutionDao]).to(classOf[AnormJobExecutionDao])
    bind(classOf[JobLogDao]).to(classOf[AnormJobLogDao])
  }
}
