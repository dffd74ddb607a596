-- The tables the service reads and writes. The analyses_<codebss> tables are made by whoever loads analyses.
CREATE TABLE IF NOT EXISTS jobs (
    id serial PRIMARY KEY,
    nom text,
    description text,
    planification text,
    login text,
    parametres text,
    job_type text
);

CREATE TABLE IF NOT EXISTS jobs_execution (
    id serial PRIMARY KEY,
    execution_timestamp timestamp NOT NULL,
    duration bigint,
    codestatut integer,
    job_id integer NOT NULL REFERENCES jobs (id)
);

CREATE TABLE IF NOT EXISTS jobs_journal (
    id serial PRIMARY KEY,
    job_execution_id integer NOT NULL REFERENCES jobs_execution (id),
    date timestamp NOT NULL,
    commentaire text,
    valeur text
);

CREATE TABLE IF NOT EXISTS jobs_execution_files (
    jobid integer NOT NULL REFERENCES jobs (id)
);

CREATE TABLE IF NOT EXISTS qualitometres (
    codequalitometre integer PRIMARY KEY,
    codebss text
);

CREATE TABLE IF NOT EXISTS qualitometres_points_operations (
    codequalitometre integer NOT NULL,
    codeoperation integer NOT NULL,
    jobexecutionid integer
);

CREATE TABLE IF NOT EXISTS prelevements (
    numprelevement integer PRIMARY KEY,
    codequalitometre integer NOT NULL,
    codeoperation integer NOT NULL
);
